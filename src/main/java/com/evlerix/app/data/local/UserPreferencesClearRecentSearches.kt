/*
 * Deletes the recent-search string, so later reads find the key absent and start an empty list.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.clearRecentSearches(
    recentSearchesKey: Preferences.Key<String>,
) {
    remove(recentSearchesKey)
}
