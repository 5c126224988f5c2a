/*
 * Reads the crossfade seconds from each Preferences snapshot and passes them downstream.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CrossfadeSecondsFlowCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields 0, so downstream never sees null.
        downstream.emit(value[UserPreferences.KEY_CROSSFADE_SECONDS] ?: 0)
    }
}
