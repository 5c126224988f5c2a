/*
 * Forwards the stored repeat mode from each preferences snapshot downstream, using 0 when no value
 * has been saved yet.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RepeatModeCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferences.KEY_REPEAT_MODE] ?: 0)
    }
}
