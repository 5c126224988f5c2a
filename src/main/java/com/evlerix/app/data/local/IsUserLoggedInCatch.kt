/*
 * Maps an IOException from the preferences flow to a single empty Preferences emission.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.catchIsUserLoggedIn(e: Throwable): Unit {
  // Rethrowing keeps cancellation and unexpected failures visible to the caller.
  if (e is IOException) emit(emptyPreferences()) else throw e
}
