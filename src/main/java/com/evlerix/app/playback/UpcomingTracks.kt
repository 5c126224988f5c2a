package com.evlerix.app.playback

import com.evlerix.app.data.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Tracks que se reproducirán después del actual. */
fun PlaybackManager.upcomingQueue(): Flow<List<Track>> = combine(queue, currentIndex) { q: List<Track>, idx: Int ->
    if (q.isEmpty() || idx < 0 || idx >= q.size) emptyList()
    else q.subList(idx + 1, q.size)
}
