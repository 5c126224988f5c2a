/*
 * A shared key function that ignores its item and always returns null.
 */
package com.evlerix.app.ui.screens

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
