/*
 * Click handler that passes its one stored track to the view model's addToQueue each time it is
 * invoked.
 */
package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

private class AddToQueueClick(
    private val viewModel: MainViewModel,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        viewModel.addToQueue(track)
    }
}
