/*
 * A function that ignores its argument and always returns null.
 */
package com.evlerix.app.ui.screens

private object ArtistDetailItemNoKey : (Any) -> Void? {
    override fun invoke(it: Any): Void? = null
}
