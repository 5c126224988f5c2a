/*
 * Adapts a preferences flow into a flow of nullable last-track IDs, resolved per user by a
 * dedicated collector.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// UserPreferences — Flow wrapper for last track ID.
internal class LastTrackIdFlow(
    private val upstream: Flow<Preferences>,
    private val userKey: String
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Yields one ID, possibly null, per upstream snapshot.
        upstream.collect(LastTrackIdCollector(collector, userKey))
    }
}
