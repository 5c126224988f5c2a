/*
 * Derives a list key by calling the key function with an index and its item.
 */
package com.evlerix.app.ui.screens

class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
