/*
 * Stores the crossfade length clamped to 0–12 seconds, so 20 saves 12 and -3 saves 0.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun setCrossfadeSeconds(
    prefs: MutablePreferences,
    seconds: Int,
) {
    prefs[UserPreferences.KEY_CROSSFADE_SECONDS] = seconds.coerceIn(0, 12)
}
