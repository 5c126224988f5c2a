package com.evlerix.app.ui.screens

// Key function that yields no key for any item
internal object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Every input, including null, returns null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
