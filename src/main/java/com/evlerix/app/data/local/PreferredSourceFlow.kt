package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferredSourceFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { prefs ->
            val value = prefs[UserPreferences.KEY_PREFERRED_SOURCE] ?: "itunes"
            // A stored jamendo choice is mapped to itunes, the same as the unset default.
            collector.emit(if (value == "jamendo") "itunes" else value)
        }
    }
}
