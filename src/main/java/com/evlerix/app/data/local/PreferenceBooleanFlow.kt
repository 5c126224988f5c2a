/*
 * Maps every Preferences snapshot from the source through the given transform and passes each
 * resulting Boolean straight to the collector, one emission per upstream value.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class PreferenceBooleanFlow(
    private val source: Flow<Preferences>,
    private val transform: (Preferences) -> Boolean
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.map(transform).collect(collector)
    }
}
