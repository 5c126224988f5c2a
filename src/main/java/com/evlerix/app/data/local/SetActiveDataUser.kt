/*
 * Overwrites the active-data-user preference with the given key without checking it.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun setActiveDataUser(
    prefs: MutablePreferences,
    userKey: String,
) {
    prefs[UserPreferences.KEY_ACTIVE_DATA_USER] = userKey
}
