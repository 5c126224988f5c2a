/*
 * Adds one fixed track to the view model's queue whenever this function object is invoked.
 */
package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class AddToQueueAction(
    private val viewModel: MainViewModel,
    private val track: Track,
) : () -> Unit {
    override fun invoke() { viewModel.addToQueue(track) }
}
