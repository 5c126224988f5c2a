package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// UserPreferences — FlowCollector for last position (ms): per-user key, then global key, then 0.
internal class LastPositionMsCollector(
    private val collector: FlowCollector<Long>,
    private val userKey: String
) : FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        // The per-user value wins over the global one; with neither set, the position defaults to
        // 0 ms.
        val result = preferences[UserPreferences.Companion.getLastPosKey(userKey)]
            ?: preferences[UserPreferences.KEY_LAST_POSITION_MS]
            ?: 0L
        collector.emit(result)
    }
}
