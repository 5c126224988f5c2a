/*
 * Stores the preamp gain in decibels as a Float preference.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPreampDb(db: Float) {
    this[UserPreferences.KEY_PREAMP_DB] = db
}
