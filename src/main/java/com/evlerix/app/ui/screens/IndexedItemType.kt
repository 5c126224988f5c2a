package com.evlerix.app.ui.screens

/**
 * An index outside items' bounds throws here too, as in IndexedItemKey.
 */
class IndexedItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    // Every item gets the default (null) content type; the item is still read.
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
