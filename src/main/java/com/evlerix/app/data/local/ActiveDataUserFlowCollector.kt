/*
 * Forwards the active data user entry from each Preferences snapshot to the downstream collector.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveDataUserFlowCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the key is absent.
        downstream.emit(value[UserPreferences.KEY_ACTIVE_DATA_USER])
    }
}
