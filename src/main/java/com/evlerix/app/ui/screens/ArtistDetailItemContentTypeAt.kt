/*
 * Wraps a per-item content-type function so it can be looked up by list index instead.
 */
package com.evlerix.app.ui.screens

private class ArtistDetailItemContentTypeAt<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
