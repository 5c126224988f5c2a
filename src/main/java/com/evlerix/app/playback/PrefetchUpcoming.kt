package com.evlerix.app.playback

import com.evlerix.app.data.model.Track
import com.evlerix.app.data.remote.LocalInnerTubeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Resolves stream URLs for upcoming tracks in the background after a short delay.
 */
suspend fun CoroutineScope.prefetchUpcoming(
    upcoming: List<Track>
) {
    // If the scope is cancelled during this 1.5 s wait, nothing is resolved.
    delay(1500) // slight pause before resolving
    // Only the first upcoming track is resolved.
    for (track in upcoming.take(1)) {
        if (!isActive) break

        // Any failure to resolve is ignored, since prefetching is best-effort.
        try {
            // Get the raw YouTube video ID
            val sourceId = if (track.sourceTrackId.isNotEmpty()) track.sourceTrackId else track.id
            val videoId = sourceId.removePrefix("yt_")
            // Holds whole seconds: 215900 ms gives 215, and an unknown duration gives 0.
            val durationSeconds = if (track.durationMs > 0) (track.durationMs / 1000).toInt() else 0

            LocalInnerTubeClient.resolveStreamUrl(videoId, track.artist, track.title, durationSeconds)
        } catch (_: Exception) {
        }
    }
}
