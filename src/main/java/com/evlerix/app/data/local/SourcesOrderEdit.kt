/*
 * Stores the source order as one comma-joined string, so listOf("a", "b") is written as "a,b",
 * replacing any earlier value.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

class SourcesOrderEdit(private val order: List<String>) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
        mutablePreferences[UserPreferences.KEY_SOURCES_ORDER] = order.joinToString(separator = ",")
    }
}
