/*
 * Turns a Preferences flow into a flow of crossfade seconds, one Int per upstream snapshot.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CrossfadeSecondsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // The mapping happens inside the wrapping collector.
        upstream.collect(CrossfadeSecondsFlowCollector(collector))
    }
}
