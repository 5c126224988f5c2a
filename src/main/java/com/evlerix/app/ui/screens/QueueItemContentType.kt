/*
 * Gives every in-range queue index the same null content type.
 */
package com.evlerix.app.ui.screens

class QueueItemContentType(private val items: List<Any?>) : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            items[index]
            return null
        }
}
