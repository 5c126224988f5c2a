package com.evlerix.app.playback

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects shuffle-mode changes and pushes them to both the manager's state
 * and the session MediaController.
 */
class ShuffleCollector(
    private val manager: PlaybackManager
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // State is set first, so it updates even while the controller is null.
        manager._shuffle.value = value
        manager.controller?.shuffleModeEnabled = value
    }
}
