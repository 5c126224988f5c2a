package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.evlerix.app.data.model.UserProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flujo puro que combina los campos individuales de Preferences
 * en un [UserProfile], o null si no hay sesión iniciada.
 */
class UserProfileFlow(
    private val upstream: Flow<Preferences>
) : Flow<UserProfile?> {

    /**
     * Emits null while logged out and a full profile once logged in, and every upstream change
     * emits again.
     */
    override suspend fun collect(collector: FlowCollector<UserProfile?>) {
        upstream.collect(UserProfileFlowCollector(collector))
    }
}
