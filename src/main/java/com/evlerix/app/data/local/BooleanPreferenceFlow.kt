package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flujo puro reutilizable que extrae un Boolean de un Preferences subyacente.
 */
class BooleanPreferenceFlow(
    private val upstream: Flow<Preferences>,
    private val key: Preferences.Key<Boolean>,
    private val default: Boolean
) : Flow<Boolean> {

    /**
     * Cold flow: every collect starts a fresh upstream collection, and the key and default go to a
     * new collector on each call.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BooleanPreferenceFlowCollector(collector, key, default))
    }
}
