/*
 * Reads the hide-recommendations flag from each preferences snapshot and forwards it downstream,
 * emitting false when the key was never stored.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HideRecommendationsCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferences.KEY_HIDE_RECOMMENDATIONS] ?: false)
    }
}
