/*
 * Stores whether the limiter is enabled as a boolean preference.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLimiterEnabled(enabled: Boolean) {
    this[UserPreferences.KEY_LIMITER_ENABLED] = enabled
}
