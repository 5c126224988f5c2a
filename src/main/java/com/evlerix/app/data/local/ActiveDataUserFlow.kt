/*
 * Turns a Preferences flow into a flow of the active data user value, one emission per upstream
 * snapshot.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveDataUserFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collection subscribes upstream anew, and nothing is cached between collectors.
        upstream.collect(ActiveDataUserFlowCollector(collector))
    }
}
