/*
 * Maps each Preferences snapshot to the last sync time as a Long.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastSyncTimeFlowCollector(
    private val downstream: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields 0L rather than null.
        downstream.emit(value[UserPreferences.KEY_LAST_SYNC_TIME] ?: 0L)
    }
}
