/*
 * Deletes one search term from a recent-search list kept as one delimited preference string.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

private fun removeRecentSearch(
    prefs: MutablePreferences,
    key: Preferences.Key<String>,
    trimmed: String,
) {
    // Recent searches are stored as one string joined by "|||"
    val raw = prefs[key].orEmpty()
    // A blank value gives an empty list, and entries are trimmed with empties dropped.
    val list = if (raw.isBlank()) mutableListOf() else raw.split("|||").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
    // Only the first equal entry goes, and a missing term changes nothing.
    list.remove(trimmed)
    prefs[key] = list.joinToString("|||")
}
