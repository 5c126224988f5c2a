/*
 * Handles a preferences flow failure: an IOException is replaced by one empty Preferences, which
 * ShuffleEnabledCollector reads as false, and any other throwable is rethrown unchanged.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

class ShuffleEnabledCatch : suspend (FlowCollector<in Preferences>, Throwable) -> Unit {
    override suspend fun invoke(flowCollector: FlowCollector<in Preferences>, throwable: Throwable) {
        if (throwable !is IOException) throw throwable
        flowCollector.emit(emptyPreferences())
    }
}
