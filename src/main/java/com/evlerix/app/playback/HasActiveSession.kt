/*
 * Reports a session as active if the controller holds an item, isn't idle or is playing, or a
 * current track or PLAYING status exists.
 */
package com.evlerix.app.playback

import androidx.media3.common.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaybackManager.hasActiveSession(): Boolean = withContext(Dispatchers.Main) {
        val c = controller
        (c != null && (c.currentMediaItem != null || c.playbackState != Player.STATE_IDLE || c.isPlaying)) ||
        _currentTrack.value != null || _playbackStatus.value == PlaybackStatus.PLAYING
    }
