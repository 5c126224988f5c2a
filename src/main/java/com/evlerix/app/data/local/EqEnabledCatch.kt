package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// UserPreferences — catch EQ enabled: emit empty preferences on IOException, rethrow anything else.
internal suspend fun FlowCollector<Preferences>.catchEqEnabled(e: Throwable) {
    if (e is IOException) {
        // An I/O failure becomes a single empty snapshot, and the flow then completes instead of
        // failing.
        emit(emptyPreferences())
    } else {
        throw e
    }
}
