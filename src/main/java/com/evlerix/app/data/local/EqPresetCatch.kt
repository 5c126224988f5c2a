package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// UserPreferences — catch EQ preset: emit empty preferences on IOException, rethrow anything else.
internal suspend fun FlowCollector<Preferences>.catchEqPreset(e: Throwable) {
    if (e is IOException) {
        emit(emptyPreferences())
    } else {
        // Anything else, cancellation included, is rethrown so real faults and coroutine
        // cancellation still surface.
        throw e
    }
}
