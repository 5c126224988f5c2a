/*
 * A function that ignores its item and always returns null.
 */
package com.evlerix.app.ui.screens

internal object NullKeyProvider : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
