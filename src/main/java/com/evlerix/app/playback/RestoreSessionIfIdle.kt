package com.evlerix.app.playback

import androidx.media3.common.Player
import com.evlerix.app.data.model.Track

suspend fun PlaybackManager.restoreSessionIfIdle(lastTrack: Track, lastPos: Long) {
        val c = controller
        // The controller already holds a session, so there is nothing to restore
        if (c != null && (c.currentMediaItem != null || c.playbackState != Player.STATE_IDLE || c.isPlaying)) return
        // Restore only when no track is loaded and nothing is playing, so a live session is kept.
        if (_currentTrack.value == null && _playbackStatus.value != PlaybackStatus.PLAYING) {
            restoreSessionTrack(lastTrack, lastPos)
        }
    }
