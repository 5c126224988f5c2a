/*
 * Recovers a Preferences flow from a read failure by emitting one empty snapshot.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.recentSearchesCatch(
    e: Throwable,
) {
    // Errors that are not an IOException still propagate unchanged.
    if (e is IOException) emit(emptyPreferences()) else throw e
}
