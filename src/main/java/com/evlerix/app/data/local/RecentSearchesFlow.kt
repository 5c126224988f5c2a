package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// UserPreferences — Flow wrapper that maps preferences to recent searches list.
internal class RecentSearchesFlow(
    private val upstream: Flow<Preferences>,
    private val userKey: String
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each collector gets its own upstream collection and receives a new list for every
        // snapshot.
        upstream.collect(RecentSearchesCollector(collector, userKey))
    }
}
