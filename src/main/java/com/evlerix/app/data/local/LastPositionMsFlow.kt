/*
 * Adapts a preferences flow into a flow of playback positions, decoding each snapshot through a
 * per-user collector.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// UserPreferences — Flow wrapper for last position (ms).
internal class LastPositionMsFlow(
    private val upstream: Flow<Preferences>,
    private val userKey: String
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Each upstream preferences snapshot yields exactly one Long downstream.
        upstream.collect(LastPositionMsCollector(collector, userKey))
    }
}
