package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecentSearchesFlow(private val source: Flow<Preferences>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect { prefs ->
            val raw = prefs[UserPreferences.KEY_RECENT_SEARCHES] ?: ""
            // Entries are joined by "|||"; e.g. "a||| b|||" yields [a, b]. Blank pieces are
            // dropped, and a missing key gives an empty list.
            val list = if (raw.isBlank()) emptyList() else raw.split("|||").map { it.trim() }.filter { it.isNotEmpty() }
            collector.emit(list)
        }
    }
}
