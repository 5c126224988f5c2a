/*
 * Recovers from an I/O failure in a preferences stream by emitting empty preferences.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.catchGetRecentSearches(e: Throwable): Unit {
  // Any other throwable, cancellation included, is rethrown unchanged.
  if (e is IOException) emit(emptyPreferences()) else throw e
}
