package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] puro que extrae el timestamp de última sincronización.
 */
class LastSyncTimeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long> {
    /**
     * Emits one Long per upstream Preferences value, and repeated equal values are not filtered
     * out.
     */
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LastSyncTimeFlowCollector(collector))
    }
}
