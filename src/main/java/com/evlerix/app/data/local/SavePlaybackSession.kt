/*
 * Writes the playback position under the given key and the shared last-position key, and does the
 * same for the track when one is known.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

private fun savePlaybackSession(
    prefs: MutablePreferences,
    trackId: String?,
    trackKey: Preferences.Key<String>,
    posKey: Preferences.Key<Long>,
    positionMs: Long,
) {
    // A null trackId leaves both stored track ids as they were.
    trackId?.let {
        prefs[trackKey] = it
        prefs[UserPreferences.KEY_LAST_TRACK_ID] = it
    }
    prefs[posKey] = positionMs
    prefs[UserPreferences.KEY_LAST_POSITION_MS] = positionMs
}
