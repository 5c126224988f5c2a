/*
 * Stores the enabled source IDs as one comma-joined string, so {"a","b"} becomes "a,b".
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setEnabledSources(sources: Set<String>) {
    this[UserPreferences.KEY_ENABLED_SOURCES] = sources.joinToString(",")
}
