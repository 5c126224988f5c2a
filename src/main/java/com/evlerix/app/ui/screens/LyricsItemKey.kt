/*
 * Maps an index to key(index, items[index]), combining position and item.
 */
package com.evlerix.app.ui.screens

class LyricsItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
