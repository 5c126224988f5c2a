/*
 * Reads the shuffle flag from each preferences snapshot and passes it downstream, defaulting to
 * false when the key is absent.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShuffleEnabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferences.KEY_SHUFFLE_ENABLED] ?: false)
    }
}
