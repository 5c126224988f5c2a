/*
 * Maps each index to key(index, items[index]); out-of-range indexes throw.
 */
package com.evlerix.app.ui.screens

class QueueItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
        override fun invoke(index: Int) = key(index, items[index])
}
