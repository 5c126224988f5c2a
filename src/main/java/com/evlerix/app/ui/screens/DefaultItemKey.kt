package com.evlerix.app.ui.screens

// Default item content type: none for every item
private object DefaultItemKey : (Any) -> Nothing? {
    /**
     * The return type Nothing? allows null as the only possible result.
     */
    override fun invoke(it: Any): Nothing? = null
}
