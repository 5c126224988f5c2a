/*
 * On an IOException while reading preferences, emits empty Preferences so callers use default
 * values; any other error is thrown again unchanged.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

internal suspend fun FlowCollector<Preferences>.crossfadeSecondsCatch(e: Throwable) {
    if (e is IOException) {
        emit(emptyPreferences())
    } else {
        throw e
    }
}
