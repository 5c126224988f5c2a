package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/**
 * A failed disk read yields empty preferences, so the position key reads null.
 */
private suspend fun FlowCollector<Preferences>.catchLastPositionMs(e: Throwable): Unit {
  if (e is IOException) emit(emptyPreferences()) else throw e
}
