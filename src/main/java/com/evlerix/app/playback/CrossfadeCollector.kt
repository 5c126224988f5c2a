package com.evlerix.app.playback

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects crossfade-duration changes and stores them on the PlaybackManager.
 */
class CrossfadeCollector(
    private val manager: PlaybackManager
) : FlowCollector<Int> {

    /**
     * Each value replaces the previous one and is stored unchecked.
     */
    override suspend fun emit(value: Int) {
        manager.crossfadeSeconds = value
    }
}
