/*
 * Maps each preferences snapshot to a backend URL through BackendUrlCollector, which replaces
 * blank or outdated stored URLs with the default.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BackendUrlFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(flowCollector: FlowCollector<String>) {
        source.collect(BackendUrlCollector(flowCollector))
    }
}
