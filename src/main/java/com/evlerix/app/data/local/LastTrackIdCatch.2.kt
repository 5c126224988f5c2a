package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Empty preferences stand in after an IOException; the track id key reads null.
 */
private suspend fun FlowCollector<Preferences>.catchLastTrackId(e: Throwable): Unit {
  if (e is IOException) emit(emptyPreferences()) else throw e
}
