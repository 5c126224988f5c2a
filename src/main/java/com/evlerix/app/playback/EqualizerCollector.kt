package com.evlerix.app.playback

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects EQ band changes and forwards them to
 * PlaybackManager.applyEqualizerBands().
 */
class EqualizerCollector(
    private val manager: PlaybackManager
) : FlowCollector<FloatArray> {

    /**
     * The array is passed on as is, with no check on band count or gains.
     */
    override suspend fun emit(value: FloatArray) {
        manager.applyEqualizerBands(value)
    }
}
