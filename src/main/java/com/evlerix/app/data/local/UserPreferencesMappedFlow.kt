package com.evlerix.app.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to the upstream flow again, and every value passes through
 * UserPreferencesMappedCollector.
 */
class UserPreferencesMappedFlow(private val flow: Flow<Any?>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(UserPreferencesMappedCollector(collector))
    }
}
