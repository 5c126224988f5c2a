/*
 * Decodes each preferences snapshot into one user's last track ID, emitting exactly one value per
 * snapshot.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// UserPreferences — FlowCollector for last track ID: per-user key, then global key.
internal class LastTrackIdCollector(
    private val collector: FlowCollector<String?>,
    private val userKey: String
) : FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        // Null reaches downstream when neither the per-user nor the global key is set, because no
        // default is applied.
        collector.emit(
            preferences[UserPreferences.Companion.getLastTrackKey(userKey)]
                ?: preferences[UserPreferences.KEY_LAST_TRACK_ID]
        )
    }
}
