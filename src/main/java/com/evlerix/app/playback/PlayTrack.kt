/*
 * Starts playing a track within a queue: it resolves the track's audio stream, then on the main
 * thread checks the request is still current, publishes the track and loads the whole queue at
 * targetIndex. If the controller doesn't exist yet, loading waits for controllerFuture to
 * complete. Finally the two tracks after targetIndex are prefetched.
 */
package com.evlerix.app.playback

import com.evlerix.app.data.model.Track
import com.evlerix.app.data.source.AudioStreamResolver
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun playTrack(
    track: Track,
    requestId: String,
    manager: PlaybackManager,
    finalQueue: List<Track>,
    targetIndex: Int
) {
    // Uses the track id when sourceTrackId is empty, minus any "yt_" prefix.
    val sourceId = track.sourceTrackId.ifEmpty { track.id }.removePrefix("yt_")
    // Truncates to whole seconds: 215400 ms gives 215, so 215000 ms is passed below; non-positive
    // durations give 0.
    val durationSec = if (track.durationMs > 0) (track.durationMs / 1000).toInt() else 0

    AudioStreamResolver.resolveAudioStream(
        track.title,
        track.artist,
        sourceId,
        durationSec * 1000L
    )

    withContext(Dispatchers.Main) {
        // A newer request changes currentRequestId, so a stale one returns without touching the
        // player.
        if (requestId != manager.currentRequestId || !coroutineContext.isActive) return@withContext
        manager._currentTrack.value = track
        val mediaItems = finalQueue.map { manager.buildMediaItem(it) }

        val ctrl = manager.controller
        if (ctrl != null) {
            ctrl.setMediaItems(mediaItems, targetIndex, 0L)
            ctrl.prepare()
            ctrl.playWhenReady = true
            ctrl.play()
        } else {
            // Controller not ready yet — wait until it's created, then play.
            manager.controllerFuture?.addListener({
                manager.scope.launch(Dispatchers.Main) {
                    // Checked again because another request may have started while the controller
                    // was being created.
                    if (requestId != manager.currentRequestId || !coroutineContext.isActive) return@launch
                    manager.controllerFuture?.get()?.let {
                        it.setMediaItems(mediaItems, targetIndex, 0L)
                        it.prepare()
                        it.playWhenReady = true
                        it.play()
                    }
                }
            }, MoreExecutors.directExecutor())
        }

        // Prefetch the next 2 tracks.
        manager.prefetchUpcomingTracks(finalQueue.drop(targetIndex + 1).take(2))
    }
}
