/*
 * Switches the stored session to a logged-in guest with fixed profile values.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setGuestMode() {
    this[UserPreferences.KEY_USER_LOGGED_IN] = true
    this[UserPreferences.KEY_USER_IS_GUEST] = true
    this[UserPreferences.KEY_USER_UID] = "guest"
    this[UserPreferences.KEY_USER_EMAIL] = "invitado@guest.example"
    this[UserPreferences.KEY_USER_NAME] = "Invitado"
    // The photo is blanked as well, which replaces any earlier account's value.
    this[UserPreferences.KEY_USER_PHOTO] = ""
}
