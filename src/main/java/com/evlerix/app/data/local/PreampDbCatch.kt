/*
 * Emits empty preferences when reading fails with an IOException, otherwise rethrows the error.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.catchPreampDb(e: Throwable): Unit {
  // The empty value carries no stored entries, so key reads find nothing.
  if (e is IOException) emit(emptyPreferences()) else throw e
}
