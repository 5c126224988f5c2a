/*
 * Exposes shuffle state as a Flow<Boolean> by collecting the preferences source through
 * ShuffleEnabledCollector, so a missing key emits false.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShuffleEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(flowCollector: FlowCollector<Boolean>) {
        source.collect(ShuffleEnabledCollector(flowCollector))
    }
}
