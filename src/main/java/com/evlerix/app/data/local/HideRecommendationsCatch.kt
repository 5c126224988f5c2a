/*
 * Replaces an I/O error with one empty Preferences value, so collectors see defaults.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.catchHideRecommendations(e: Throwable): Unit {
  // A non-IOException keeps propagating, so coding errors still surface.
  if (e is IOException) emit(emptyPreferences()) else throw e
}
