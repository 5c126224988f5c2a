/*
 * After a playback error, waits briefly, clears the resolver cache and resolves a fresh stream for
 * the same track. It then swaps that stream into the queue, the current track and the controller
 * on the main thread. If no usable stream comes back or resolution throws, it sets ERROR only once
 * retryCount reaches 2 and otherwise leaves the state as it is.
 */
package com.evlerix.app.playback

import androidx.media3.common.PlaybackException
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.source.AudioStreamResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Tries to resolve a new stream URL after a playback error.
 * Called from the Player.Listener.onPlayerError callback.
 */
suspend fun PlaybackManager.resolveTrackAfterError(track: Track, error: PlaybackException) {
    delay(600)
    AudioStreamResolver.invalidateCache()
    try {
        // Falls back to id when sourceTrackId is empty, so "yt_abc" becomes "abc".
        val ytId = track.sourceTrackId.ifEmpty { track.id }.removePrefix("yt_")
        // Whole seconds only: 215900 ms gives 215, which is passed on as 215000 ms.
        val durSec = if (track.durationMs > 0) (track.durationMs / 1000).toInt() else 0
        val newStream = AudioStreamResolver.resolveAudioStream(track.title, track.artist, ytId, durSec * 1000L)
        withContext(Dispatchers.Main) {
            if (newStream != null && newStream.url.isNotEmpty()) {
                val idx = _currentIndex.value
                val q = _queue.value.toMutableList()
                val updated = track.copy(streamUrl = newStream.url)
                // With an invalid index the queue stays unchanged, but the current track is still
                // updated.
                if (idx in q.indices) {
                    q[idx] = updated
                    _queue.value = q
                }
                _currentTrack.value = updated
                val mi = buildMediaItem(updated)
                val ctrl = controller
                if (ctrl != null) {
                    // Replaces the item in place when the controller holds that index. Otherwise
                    // it reloads the whole queue.
                    if (idx >= 0 && idx < ctrl.mediaItemCount) {
                        ctrl.replaceMediaItem(idx, mi)
                        ctrl.prepare(); ctrl.play()
                    } else {
                        val items = q.map { buildMediaItem(it) }
                        // Clamps the start index, so an index of -1 with 3 items starts at 0.
                        ctrl.setMediaItems(items, idx.coerceIn(0, (items.size - 1).coerceAtLeast(0)), 0L)
                        ctrl.prepare(); ctrl.play()
                    }
                }
            } else if (retryCount >= 2) {
                controller?.pause()
                _playbackStatus.value = PlaybackStatus.ERROR
                _playbackErrorMessage.value = "No se pudo cargar la canción. Verifica tu conexión a internet."
            }
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) {
            if (retryCount >= 2) {
                controller?.pause()
                _playbackStatus.value = PlaybackStatus.ERROR
                _playbackErrorMessage.value = "Error al reproducir audio: ${error.errorCodeName}"
            }
        }
    }
}
