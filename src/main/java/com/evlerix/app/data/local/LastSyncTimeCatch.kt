/*
 * Lets a preferences flow continue after an IOException by emitting empty preferences.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.catchLastSyncTime(e: Throwable): Unit {
  // Only IOException is absorbed; every other throwable is thrown again.
  if (e is IOException) emit(emptyPreferences()) else throw e
}
