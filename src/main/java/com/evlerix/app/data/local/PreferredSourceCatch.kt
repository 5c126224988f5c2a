/*
 * Lets a Preferences flow survive read failures by emitting empty preferences instead.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.preferredSourceCatch(
    e: Throwable,
) {
    // Only an IOException is absorbed; any other error is rethrown to the collector.
    if (e is IOException) emit(emptyPreferences()) else throw e
}
