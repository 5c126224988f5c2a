/*
 * Turns a Preferences flow into a Boolean guest-mode flow by wrapping each collector in
 * GuestFlagFlowCollector.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flujo puro que extrae el indicador de guest-mode.
 */
class GuestFlagFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Upstream completion and errors pass straight through to the caller.
        upstream.collect(GuestFlagFlowCollector(collector))
    }
}
