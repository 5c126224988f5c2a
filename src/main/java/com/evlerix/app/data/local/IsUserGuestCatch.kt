/*
 * Handles a failed preferences read: IOException yields empty preferences, anything else
 * propagates.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.catchIsUserGuest(e: Throwable): Unit {
  // Empty preferences hold no keys, so later lookups return null.
  if (e is IOException) emit(emptyPreferences()) else throw e
}
