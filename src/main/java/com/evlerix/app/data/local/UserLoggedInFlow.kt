/*
 * Emits the stored logged-in flag for each Preferences snapshot, treating an absent key as false.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserLoggedInFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { prefs ->
            collector.emit(prefs[UserPreferences.KEY_USER_LOGGED_IN] ?: false)
        }
    }
}
