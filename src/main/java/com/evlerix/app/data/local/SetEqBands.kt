/*
 * Writes the equalizer band string to preferences as given, without parsing it.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setEqBands(eqBands: String) {
    this[UserPreferences.KEY_EQ_BANDS] = eqBands
}
