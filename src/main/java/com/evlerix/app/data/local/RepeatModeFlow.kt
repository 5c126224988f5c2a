/*
 * Exposes repeat mode as a Flow<Int>: collecting it collects the preferences source through
 * RepeatModeCollector, so an unset key arrives as 0.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RepeatModeFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(flowCollector: FlowCollector<Int>) {
        source.collect(RepeatModeCollector(flowCollector))
    }
}
