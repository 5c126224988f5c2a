package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// UserPreferences — catch error: emit empty preferences on IOException, rethrow anything else.
internal suspend fun FlowCollector<Preferences>.catchLastTrackId(e: Throwable) {
    if (e is IOException) {
        emit(emptyPreferences())
    } else {
        // Non-I/O errors, cancellation included, are rethrown rather than hidden behind an empty
        // snapshot.
        throw e
    }
}
