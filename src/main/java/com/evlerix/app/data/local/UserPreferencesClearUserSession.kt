/*
 * Resets the stored session by setting the login and guest flags to false and removing the
 * identity fields and last sync time.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearUserSession() {
    set(UserPreferences.KEY_USER_LOGGED_IN, false)
    set(UserPreferences.KEY_USER_IS_GUEST, false)
    remove(UserPreferences.KEY_USER_UID)
    remove(UserPreferences.KEY_USER_EMAIL)
    remove(UserPreferences.KEY_USER_NAME)
    remove(UserPreferences.KEY_USER_PHOTO)
    remove(UserPreferences.KEY_LAST_SYNC_TIME)
}
