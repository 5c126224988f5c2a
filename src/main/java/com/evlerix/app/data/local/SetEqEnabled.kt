/*
 * Stores whether the equalizer is on as a boolean preference.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setEqEnabled(enabled: Boolean) {
    this[UserPreferences.KEY_EQ_ENABLED] = enabled
}
