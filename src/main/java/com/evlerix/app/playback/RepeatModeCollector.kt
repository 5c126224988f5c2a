package com.evlerix.app.playback

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects repeat-mode changes and pushes them to both the manager's state
 * and the session MediaController.
 */
class RepeatModeCollector(
    private val manager: PlaybackManager
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // State is set first, so it updates even while the controller is null.
        manager._repeatMode.value = value
        manager.controller?.repeatMode = value
    }
}
