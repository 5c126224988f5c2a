package com.evlerix.app.ui.screens

import androidx.compose.runtime.State

import com.evlerix.app.ui.MainViewModel

private class JumpToQueueItem(
    private val index: Int,
    private val viewModel: MainViewModel,
    private val currentIndex: State<Int>,
) : () -> Unit {
        override fun invoke() {
            // index es relativo a la pista siguiente a la actual
            val actualIndex = currentIndex.value + 1 + index
            // Example: currentIndex 4 and index 0 give 5, the next track.
            viewModel.jumpToQueueIndex(actualIndex)
        }
}
