package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// UserPreferences — catch error: emit empty preferences on IOException, rethrow anything else.
internal suspend fun FlowCollector<Preferences>.catchLastPositionMs(e: Throwable) {
    if (e is IOException) {
        // Only IOException is absorbed: an empty snapshot is substituted and the flow then ends
        // normally.
        emit(emptyPreferences())
    } else {
        throw e
    }
}
