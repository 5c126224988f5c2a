package com.evlerix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BackendUrlCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val storedUrl = value[UserPreferences.KEY_BACKEND_URL]
        // Checks below match substrings, so any URL containing these fragments is replaced.
        val livePublicUrl = "https://backend.example"
        // Empty stored URLs and ones pointing at known outdated hosts fall back to the default backend.
        val resolvedUrl = if (
            storedUrl.isNullOrBlank()
            || storedUrl.contains("10.0.2.2")
            || storedUrl.contains("old-tunnel-one")
            || storedUrl.contains("old-tunnel-two")
            || storedUrl.contains("old-tunnel-three")
        ) livePublicUrl else storedUrl
        // Emits for every snapshot, even when the resolved URL is unchanged.
        downstream.emit(resolvedUrl)
    }
}
