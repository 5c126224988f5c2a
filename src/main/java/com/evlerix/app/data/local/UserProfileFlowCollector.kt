package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.evlerix.app.data.model.UserProfile
import kotlinx.coroutines.flow.FlowCollector

class UserProfileFlowCollector(
    private val downstream: FlowCollector<UserProfile?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val loggedIn = value[UserPreferences.KEY_USER_LOGGED_IN] ?: false
        // Logged out emits null, even if old profile fields are still stored.
        if (!loggedIn) {
            downstream.emit(null)
            return
        }
        val isGuest = value[UserPreferences.KEY_USER_IS_GUEST] ?: false
        // Missing fields get guest placeholders for guests. Non-guests get an empty uid and email
        // and the name "Usuario Evlerix", and the photo is always empty when missing.
        val uid = value[UserPreferences.KEY_USER_UID] ?: if (isGuest) "guest" else ""
        val email = value[UserPreferences.KEY_USER_EMAIL] ?: if (isGuest) "invitado@musica.example" else ""
        val name = value[UserPreferences.KEY_USER_NAME] ?: if (isGuest) "Invitado" else "Usuario Evlerix"
        val photo = value[UserPreferences.KEY_USER_PHOTO] ?: ""
        downstream.emit(UserProfile(uid, email, name, photo, isGuest))
    }
}
