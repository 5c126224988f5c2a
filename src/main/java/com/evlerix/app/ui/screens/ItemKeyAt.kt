package com.evlerix.app.ui.screens

// Maps a list index to the key of the item at that index
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must be within 0 until items.size, or items[index] throws; e.g. items [a, b], index 1
     * gives key(b).
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
