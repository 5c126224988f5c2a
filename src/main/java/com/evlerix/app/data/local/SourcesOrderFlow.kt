/*
 * Emits the source order as a list for each Preferences snapshot, parsed from a comma-separated
 * string; a missing value or one mentioning jamendo falls back to the default order.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SourcesOrderFlow(private val source: Flow<Preferences>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect { prefs ->
            val raw = prefs[UserPreferences.KEY_SOURCES_ORDER]
            // Stored values that still mention jamendo fall back to the default order
            val csv = when {
                raw == null -> UserPreferences.DEFAULT_SOURCES_ORDER
                raw.contains("jamendo") -> UserPreferences.DEFAULT_SOURCES_ORDER
                raw == "local,jamendo,piped,itunes,backend" -> UserPreferences.DEFAULT_SOURCES_ORDER
                else -> raw
            }
            // Unlike the enabled set, this keeps order and duplicates, while trimmed blanks and
            // jamendo entries are dropped.
            collector.emit(csv.split(",").map { it.trim() }.filter { it.isNotEmpty() && it != "jamendo" })
        }
    }
}
