/*
 * Saves the backend URL with every trailing slash removed, so "a/b//" becomes "a/b".
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun setBackendUrl(
    prefs: MutablePreferences,
    url: String,
) {
    prefs[UserPreferences.KEY_BACKEND_URL] = url.trimEnd('/')
}
