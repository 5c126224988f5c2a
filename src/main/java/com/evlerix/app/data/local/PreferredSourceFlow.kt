/*
 * Emits the preferred source name for each Preferences snapshot, substituting the default when the
 * key is absent.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferredSourceFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { prefs ->
            val value = prefs[UserPreferences.KEY_PREFERRED_SOURCE] ?: UserPreferences.DEFAULT_PREFERRED_SOURCE
            // A stored value of exactly jamendo is also replaced by the default.
            collector.emit(if (value == "jamendo") UserPreferences.DEFAULT_PREFERRED_SOURCE else value)
        }
    }
}
