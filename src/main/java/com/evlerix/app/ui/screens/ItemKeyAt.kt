package com.evlerix.app.ui.screens

// Maps an item index to the key computed from the item at that index
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
