/*
 * Turns a user's stored search string into a list of recent search terms, one list per preferences
 * snapshot.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// UserPreferences — FlowCollector that transforms raw preferences to recent searches list.
internal class RecentSearchesCollector(
    private val collector: FlowCollector<List<String>>,
    private val userKey: String
) : FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        // A missing key becomes an empty string, which yields an empty list.
        val raw = preferences[UserPreferences.Companion.getRecentSearchesKey(userKey)].orEmpty()
        // Entries are split on the triple-pipe separator, trimmed, and empty ones dropped, so " a
        // ||| |||b" gives [a, b].
        val result = if (raw.isBlank()) emptyList() else raw.split("|||")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        collector.emit(result)
    }
}
