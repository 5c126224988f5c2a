/*
 * No-argument callback that removes the queue entry at a fixed index through viewModel.
 */
package com.evlerix.app.ui.screens

import com.evlerix.app.ui.MainViewModel

private class RemoveFromQueueAction(
    private val viewModel: MainViewModel,
    private val index: Int,
) : () -> Unit {
        override fun invoke() = viewModel.removeFromQueue(index)
}
