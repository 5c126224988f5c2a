package com.evlerix.app.playback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Flow<Boolean> derivado de playbackStatus == PLAYING. */
fun PlaybackManager.playingFlow(): Flow<Boolean> = playbackStatus
    .map { it == PlaybackStatus.PLAYING }
