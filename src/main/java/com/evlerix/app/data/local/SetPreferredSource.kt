/*
 * Saves the preferred source ID, replacing any previously chosen source.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPreferredSource(sourceId: String) {
    this[UserPreferences.KEY_PREFERRED_SOURCE] = sourceId
}
