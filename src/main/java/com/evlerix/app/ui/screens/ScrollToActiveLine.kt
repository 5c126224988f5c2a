package com.evlerix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Index 1 scrolls to item 0; index 5 scrolls to item 3.
 */
suspend fun scrollToActiveLine(listState: LazyListState, activeIndex: Int) {
    // Keep up to two earlier lines visible above the active one
    listState.animateScrollToItem((activeIndex - 2).coerceAtLeast(0))
}
