/*
 * Records the last sync timestamp as a Long, replacing the earlier one.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastSyncTime(timestamp: Long) {
    this[UserPreferences.KEY_LAST_SYNC_TIME] = timestamp
}
