/*
 * Marks the session as logged in and copies the profile's guest flag, uid, email, display name and
 * photo URL into preferences.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.evlerix.app.data.model.UserProfile

internal fun saveUserSession(
    prefs: MutablePreferences,
    profile: UserProfile,
) {
    // This is true even for guest profiles, and the guest flag tells them apart.
    prefs[UserPreferences.KEY_USER_LOGGED_IN] = true
    prefs[UserPreferences.KEY_USER_IS_GUEST] = profile.isGuest
    prefs[UserPreferences.KEY_USER_UID] = profile.uid
    prefs[UserPreferences.KEY_USER_EMAIL] = profile.email
    prefs[UserPreferences.KEY_USER_NAME] = profile.displayName
    prefs[UserPreferences.KEY_USER_PHOTO] = profile.photoUrl
}
