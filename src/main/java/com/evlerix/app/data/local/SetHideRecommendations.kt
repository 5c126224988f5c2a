/*
 * Saves whether recommendations should be hidden, as a boolean preference flag.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

// ── User preference setters ────────────────────────────────────
internal fun MutablePreferences.setHideRecommendations(hide: Boolean) {
    this[UserPreferences.KEY_HIDE_RECOMMENDATIONS] = hide
}
