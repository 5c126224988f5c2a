/*
 * Turns each stored Preferences snapshot into the set of enabled source names, parsed from a
 * comma-separated string; a missing value or one that mentions jamendo yields the default list.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EnabledSourcesFlow(private val source: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect { prefs ->
            val raw = prefs[UserPreferences.KEY_ENABLED_SOURCES]
            // Stored values that still mention jamendo fall back to the default list
            val csv = when {
                raw == null -> UserPreferences.DEFAULT_ENABLED_SOURCES
                raw.contains("jamendo") -> UserPreferences.DEFAULT_ENABLED_SOURCES
                raw == "local,jamendo,piped,itunes" -> UserPreferences.DEFAULT_ENABLED_SOURCES
                else -> raw
            }
            // Entries are trimmed and blanks dropped, so " local, ,piped" gives {local, piped},
            // and the set also collapses duplicates.
            collector.emit(csv.split(",").map { it.trim() }.filter { it.isNotEmpty() && it != "jamendo" }.toSet())
        }
    }
}
