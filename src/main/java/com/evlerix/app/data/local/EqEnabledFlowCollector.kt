/*
 * Maps each Preferences snapshot to the EQ-enabled flag for a downstream Boolean collector.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EqEnabledFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key defaults to true, unlike the guest flag, which defaults to false.
        downstream.emit(value[UserPreferences.KEY_EQ_ENABLED] ?: true)
    }
}
