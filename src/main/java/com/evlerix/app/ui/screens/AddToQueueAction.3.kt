package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class AddToQueueAction(
    private val viewModel: MainViewModel,
    private val track: Track
) : () -> Unit {
    /**
     * Binds one track so each row gets its own queue handler.
     */
    override fun invoke() {
        viewModel.addToQueue(track)
    }
}
