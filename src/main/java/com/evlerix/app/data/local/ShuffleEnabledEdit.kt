/*
 * Edit block that writes the given shuffle flag into mutable preferences, overwriting any
 * previously stored value.
 */
package com.evlerix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

class ShuffleEnabledEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
        mutablePreferences[UserPreferences.KEY_SHUFFLE_ENABLED] = enabled
    }
}
