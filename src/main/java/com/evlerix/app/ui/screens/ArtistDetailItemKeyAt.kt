/*
 * Turns a per-item key function into one that takes a list index.
 */
package com.evlerix.app.ui.screens

private class ArtistDetailItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
