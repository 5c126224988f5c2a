/*
 * Puts a search term first in a "|||"-joined recent-search string, keeping at most 20 entries.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.addRecentSearch(
    recentSearchesKey: Preferences.Key<String>,
    trimmed: String,
) {
    val current = get(recentSearchesKey) ?: ""
    val searches = if (current.isBlank()) mutableListOf() else current.split("|||").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
    // Removing first prevents duplicates; for example, [a, b, c] plus b gives [b, a, c].
    searches.remove(trimmed)
    searches.add(0, trimmed)
    set(recentSearchesKey, searches.take(20).joinToString("|||"))
}
