/*
 * Saves the chosen equalizer preset name, overwriting any previous value.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setEqPreset(preset: String) {
    this[UserPreferences.KEY_EQ_PRESET] = preset
}
