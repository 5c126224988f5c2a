/*
 * Maps a list index to its item's content type.
 */
package com.evlerix.app.ui.screens

class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indexes outside the list throw rather than return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
