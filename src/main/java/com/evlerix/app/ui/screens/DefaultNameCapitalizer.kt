/*
 * Uppercases just the first character of a string, leaving the rest unchanged.
 */
package com.evlerix.app.ui.screens

internal object DefaultNameCapitalizer : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence =
        it.replaceFirstChar { c -> c.uppercase() }
}
