package com.evlerix.app.playback

import com.evlerix.app.data.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the queue as read on the main thread.
 */
suspend fun PlaybackManager.currentQueueBlock(): List<Track> = withContext(Dispatchers.Main) { _queue.value }
