/*
 * Persists the repeat mode as the Int passed in, with no mapping.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRepeatMode(mode: Int) {
    this[UserPreferences.KEY_REPEAT_MODE] = mode
}
