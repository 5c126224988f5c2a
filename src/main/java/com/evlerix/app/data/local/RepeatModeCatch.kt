/*
 * Catch handler that turns an IOException into empty preferences so the flow keeps going.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.repeatModeCatch(
    e: Throwable,
) {
    // Anything other than an IOException is thrown again.
    if (e is IOException) emit(emptyPreferences()) else throw e
}
