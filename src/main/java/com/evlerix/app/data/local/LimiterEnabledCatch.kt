/*
 * Converts an I/O read error into empty preferences; other failures are rethrown as-is.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.catchLimiterEnabled(e: Throwable): Unit {
  // Emitting needs this FlowCollector receiver, so it must run inside flow collection.
  if (e is IOException) emit(emptyPreferences()) else throw e
}
