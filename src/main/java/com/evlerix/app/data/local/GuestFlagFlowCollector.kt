/*
 * Maps each Preferences snapshot to the guest flag for the downstream collector.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GuestFlagFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, so users are non-guest by default.
        downstream.emit(value[UserPreferences.KEY_USER_IS_GUEST] ?: false)
    }
}
