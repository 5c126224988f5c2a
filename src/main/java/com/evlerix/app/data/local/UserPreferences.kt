/*
 * Stores the app's settings and per-user playback and search state in one Preferences DataStore.
 * Each setting is read as a Flow that maps the shared data stream to a typed value, with a default
 * when the key is absent. If reading throws, it falls back to empty preferences, so every default
 * is emitted. Each setter is a suspend call that writes through edit. Lists and sets are flattened
 * to delimited strings, with commas for EQ bands and sources and "|" for search history. Per-user
 * entries use keys suffixed with a user key, and the overloads without one forward to "guest".
 */
package com.evlerix.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.evlerix.app.data.model.UserProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate keeps one DataStore per file name for the process. Every
 * UserPreferences instance and every flow below therefore reads and writes the same
 * "evlerix_settings" store.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "evlerix_settings")

/**
 * DataStore Preferences manager for user settings.
 */
class UserPreferences(private val context: Context) {

    companion object {
        // Tunnel backend, reachable from any network.
        const val CLOUDFLARE_TUNNEL_URL = "https://music-backend.example"
        // Home Wi-Fi LAN — only works on the same local network.
        const val LOCAL_LAN_URL = "http://192.168.1.55:8080"

        // Active backend URL.
        const val DEFAULT_BACKEND_URL = CLOUDFLARE_TUNNEL_URL

        /**
         * Each key's name string is its identity on disk, so renaming one makes previously saved
         * values unreadable under the new key.
         */
        val KEY_BACKEND_URL = stringPreferencesKey("backend_url")
        val KEY_CROSSFADE_SECONDS = intPreferencesKey("crossfade_seconds")
        val KEY_EQ_ENABLED = booleanPreferencesKey("eq_enabled")
        val KEY_EQ_BANDS = stringPreferencesKey("eq_bands")
        val KEY_EQ_PRESET = stringPreferencesKey("eq_preset")
        val KEY_PREAMP_DB = floatPreferencesKey("preamp_db")
        val KEY_LIMITER_ENABLED = booleanPreferencesKey("limiter_enabled")
        val KEY_LAST_TRACK_ID = stringPreferencesKey("last_track_id")
        val KEY_LAST_POSITION_MS = longPreferencesKey("last_position_ms")
        val KEY_REPEAT_MODE = intPreferencesKey("repeat_mode")
        val KEY_SHUFFLE_ENABLED = booleanPreferencesKey("shuffle_enabled")
        val KEY_HIDE_RECOMMENDATIONS = booleanPreferencesKey("hide_recommendations")
        // Sources
        val KEY_ENABLED_SOURCES = stringPreferencesKey("enabled_sources")
        val KEY_SOURCES_ORDER = stringPreferencesKey("sources_order")

        val KEY_PREFERRED_SOURCE = stringPreferencesKey("preferred_source")

        // User Account
        val KEY_USER_LOGGED_IN = booleanPreferencesKey("user_logged_in")
        val KEY_USER_IS_GUEST = booleanPreferencesKey("user_is_guest")
        val KEY_USER_UID = stringPreferencesKey("user_uid")
        val KEY_USER_EMAIL = stringPreferencesKey("user_email")
        val KEY_USER_NAME = stringPreferencesKey("user_name")
        val KEY_USER_PHOTO = stringPreferencesKey("user_photo")
        val KEY_LAST_SYNC_TIME = longPreferencesKey("last_sync_time")

        val KEY_ACTIVE_DATA_USER = stringPreferencesKey("active_data_user")

        // Default ordered list of all sources.
        const val DEFAULT_SOURCES_ORDER = "local,itunes,piped,backend"
        const val DEFAULT_ENABLED_SOURCES = "local,itunes"
        const val DEFAULT_PREFERRED_SOURCE = "itunes"

        val KEY_RECENT_SEARCHES = stringPreferencesKey("recent_searches")

        /**
         * Per-user keys append the user key to a fixed prefix, e.g. userKey "guest" gives
         * "recent_searches_guest". Distinct user keys therefore never share an entry.
         */
        fun getRecentSearchesKey(userKey: String) = stringPreferencesKey("recent_searches_$userKey")

        fun getLastTrackKey(userKey: String) = stringPreferencesKey("last_track_id_$userKey")
        fun getLastPosKey(userKey: String) = longPreferencesKey("last_position_ms_$userKey")

        // 21-band EQ default (±0 dB each)
        val DEFAULT_BANDS = FloatArray(21) { 0f }.joinToString(",")
    }

    // ── Backend URL ──
    val backendUrl: Flow<String> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_BACKEND_URL] ?: DEFAULT_BACKEND_URL }

    // The URL is stored as given, with no validation. Until the first call, backendUrl emits
    // DEFAULT_BACKEND_URL.
    suspend fun setBackendUrl(url: String) {
        context.dataStore.edit { it[KEY_BACKEND_URL] = url }
    }

    // ── Crossfade ──
    val crossfadeSeconds: Flow<Int> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_CROSSFADE_SECONDS] ?: 0 }

    // An unset value reads back as 0 seconds.
    suspend fun setCrossfadeSeconds(seconds: Int) {
        context.dataStore.edit { it[KEY_CROSSFADE_SECONDS] = seconds }
    }

    // ── EQ ──
    val eqEnabled: Flow<Boolean> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_EQ_ENABLED] ?: false }

    suspend fun setEqEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_EQ_ENABLED] = enabled }
    }

    // The number of bands read back equals the number of stored entries, not a fixed 21. Only the
    // default string guarantees 21 zeros.
    val eqBands: Flow<FloatArray> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { prefs ->
            val str = prefs[KEY_EQ_BANDS] ?: DEFAULT_BANDS
            // Entries that fail to parse become 0 dB rather than failing the flow. For example,
            // "1.5,x,-2" yields [1.5, 0.0, -2.0].
            str.split(",").map { it.toFloatOrNull() ?: 0f }.toFloatArray()
        }

    suspend fun setEqBands(bands: FloatArray) {
        // Float.toString output such as "3.0" or "-1.5" round-trips through toFloatOrNull in
        // eqBands.
        val str = bands.joinToString(",") { it.toString() }
        context.dataStore.edit { it[KEY_EQ_BANDS] = str }
    }

    val eqPreset: Flow<String> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_EQ_PRESET] ?: "flat" }

    suspend fun setEqPreset(preset: String) {
        context.dataStore.edit { it[KEY_EQ_PRESET] = preset }
    }

    // ── Preamp ──
    val preampDb: Flow<Float> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_PREAMP_DB] ?: 0f }

    suspend fun setPreampDb(db: Float) {
        context.dataStore.edit { it[KEY_PREAMP_DB] = db }
    }

    // ── Limiter ──
    val limiterEnabled: Flow<Boolean> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_LIMITER_ENABLED] ?: false }

    suspend fun setLimiterEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_LIMITER_ENABLED] = enabled }
    }

    // ── Last Played Track ──
    fun getLastTrackId(userKey: String) = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[getLastTrackKey(userKey)] ?: "" }

    // The position for a user with no saved session reads back as 0L.
    fun getLastPositionMs(userKey: String) = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[getLastPosKey(userKey)] ?: 0L }

    // Both the shared keys and the user's own keys are written in one edit, so they update
    // atomically. lastTrackId and lastPositionMs reflect the latest session of any user, while
    // getLastTrackId and getLastPositionMs keep each user's own.
    suspend fun savePlaybackSession(userKey: String, trackId: String, positionMs: Long) {
        val trackKey = getLastTrackKey(userKey)
        val posKey = getLastPosKey(userKey)
        context.dataStore.edit { prefs ->
            prefs[KEY_LAST_TRACK_ID] = trackId
            prefs[KEY_LAST_POSITION_MS] = positionMs
            prefs[trackKey] = trackId
            prefs[posKey] = positionMs
        }
    }

    // Compatibility overload
    suspend fun savePlaybackSession(trackId: String, positionMs: Long) = savePlaybackSession("guest", trackId, positionMs)

    // This reads the unsuffixed key, so its value is whatever savePlaybackSession wrote last,
    // regardless of user. The default is "" when nothing has been saved.
    val lastTrackId: Flow<String> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_LAST_TRACK_ID] ?: "" }

    val lastPositionMs: Flow<Long> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_LAST_POSITION_MS] ?: 0L }

    // ── Repeat / Shuffle ──
    val repeatMode: Flow<Int> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_REPEAT_MODE] ?: androidx.media3.common.Player.REPEAT_MODE_OFF }

    // The mode is stored as a raw Int. Unset reads back as Player.REPEAT_MODE_OFF.
    suspend fun setRepeatMode(mode: Int) {
        context.dataStore.edit { it[KEY_REPEAT_MODE] = mode }
    }

    val shuffleEnabled: Flow<Boolean> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_SHUFFLE_ENABLED] ?: false }

    suspend fun setShuffleEnabled(enabled: Boolean) {
        context.dataStore.edit { it[KEY_SHUFFLE_ENABLED] = enabled }
    }

    // ── Recommendations ──
    val hideRecommendations: Flow<Boolean> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_HIDE_RECOMMENDATIONS] ?: false }

    suspend fun setHideRecommendations(hide: Boolean) {
        context.dataStore.edit { it[KEY_HIDE_RECOMMENDATIONS] = hide }
    }

    // Recent searches stored under the shared (non per-user) key.
    val recentSearches: Flow<List<String>> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { prefs ->
            val raw = prefs[KEY_RECENT_SEARCHES] ?: ""
            // This reads the unsuffixed key, which is separate from the per-user lists that
            // getRecentSearches reads and addRecentSearch writes.
            if (raw.isBlank()) emptyList() else raw.split("|").filter { it.isNotBlank() }
        }

    // ── Playback Sources (multi-select) ──
    /** Set of enabled source IDs (e.g. {"local","piped","newpipe"}). */
    val enabledSources: Flow<Set<String>> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { prefs ->
            val raw = prefs[KEY_ENABLED_SOURCES] ?: DEFAULT_ENABLED_SOURCES
            // Duplicate IDs collapse in the set. A stored empty string reads back as an empty set,
            // not the default, because the key is present. So setEnabledSources(emptySet()) really
            // disables every source.
            raw.split(",").filter { it.isNotBlank() }.toSet()
        }

    /** Ordered list of source IDs for priority / load order. */
    val sourcesOrder: Flow<List<String>> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { prefs ->
            val raw = prefs[KEY_SOURCES_ORDER] ?: DEFAULT_SOURCES_ORDER
            // Unlike enabledSources, duplicates and order are kept as stored.
            raw.split(",").filter { it.isNotBlank() }
        }

    /** Preferred Home source. */
    val preferredSource: Flow<String> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_PREFERRED_SOURCE] ?: DEFAULT_PREFERRED_SOURCE }

    suspend fun setEnabledSources(sources: Set<String>) {
        // The stored order follows the set's iteration order.
        context.dataStore.edit { it[KEY_ENABLED_SOURCES] = sources.joinToString(",") }
    }

    suspend fun setSourcesOrder(order: List<String>) {
        // An empty list stores "", which sourcesOrder reads back as an empty list rather than
        // DEFAULT_SOURCES_ORDER.
        context.dataStore.edit { it[KEY_SOURCES_ORDER] = order.joinToString(",") }
    }

    suspend fun setPreferredSource(sourceId: String) {
        context.dataStore.edit { it[KEY_PREFERRED_SOURCE] = sourceId }
    }

    // ── Recent Searches (History) ──
    fun getRecentSearches(userKey: String) = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { prefs ->
            val raw = prefs[getRecentSearchesKey(userKey)] ?: ""
            if (raw.isBlank()) emptyList() else raw.split("|").filter { it.isNotBlank() }
        }

    // Inside a single edit, the query is moved to the front and the history is capped at 20. For
    // example, "Jazz|rock" plus " ROCK " becomes "ROCK|Jazz": the old entry is dropped
    // case-insensitively and the new casing is kept.
    suspend fun addRecentSearch(userKey: String, query: String) {
        val q = query.trim()
        // Blank queries are ignored, so the history never gains an empty entry.
        if (q.isEmpty()) return
        val key = getRecentSearchesKey(userKey)
        context.dataStore.edit { prefs ->
            val current = prefs[key] ?: ""
            // Blank segments are filtered out, so a stored "" or a stray "||" yields no empty
            // entries.
            val list = if (current.isBlank()) mutableListOf() else current.split("|").filter { it.isNotBlank() }.toMutableList()

            // Remove if exists to move to top (case insensitive compare)
            list.removeAll { it.equals(q, ignoreCase = true) }

            // Add to front
            list.add(0, q)

            // Keep max 20
            prefs[key] = list.take(20).joinToString("|")
        }
    }

    // Matching is case-insensitive on the trimmed query, the same rule addRecentSearch uses. A
    // query with no match rewrites the same list unchanged.
    suspend fun removeRecentSearch(userKey: String, query: String) {
        val q = query.trim()
        val key = getRecentSearchesKey(userKey)
        context.dataStore.edit { prefs ->
            val current = prefs[key] ?: ""
            val list = if (current.isBlank()) mutableListOf() else current.split("|").filter { it.isNotBlank() }.toMutableList()
            list.removeAll { it.equals(q, ignoreCase = true) }
            prefs[key] = list.joinToString("|")
        }
    }

    suspend fun clearRecentSearches(userKey: String) {
        val key = getRecentSearchesKey(userKey)
        // Writing "" rather than removing the key reads back the same, as an empty list.
        context.dataStore.edit { it[key] = "" }
    }

    // Compat
    suspend fun addRecentSearch(query: String) = addRecentSearch("guest", query)
    // These forward to the "guest" key, which matches activeDataUser's default and the value
    // clearUserSession restores.
    suspend fun removeRecentSearch(query: String) = removeRecentSearch("guest", query)
    suspend fun clearRecentSearches() = clearRecentSearches("guest")

    // ── User Account ──
    val isUserLoggedIn: Flow<Boolean> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_USER_LOGGED_IN] ?: false }

    val isUserGuest: Flow<Boolean> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_USER_IS_GUEST] ?: false }

    val lastSyncTime: Flow<Long> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_LAST_SYNC_TIME] ?: 0L }

    // When the key is absent this falls back to "guest".
    val activeDataUser: Flow<String> = context.dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { it[KEY_ACTIVE_DATA_USER] ?: "guest" }

    suspend fun setActiveDataUser(userKey: String) {
        context.dataStore.edit { it[KEY_ACTIVE_DATA_USER] = userKey }
    }

    // Guests are logged in too; isGuest tells them apart.
    val currentUser: Flow<UserProfile?> = UserProfileFlow(context.dataStore.data.catch { emit(emptyPreferences()) })

    suspend fun saveUserSession(profile: UserProfile) {
        // The active data user is left to the repository, which keys it by e-mail.
        context.dataStore.edit { saveUserSession(it, profile) }
    }

    // Everything is done in one edit. The flags are set to false rather than removed, the identity
    // fields are deleted, and the active data user returns to "guest". Per-user history, playback
    // keys and lastSyncTime are left untouched.
    suspend fun clearUserSession() {
        context.dataStore.edit { prefs ->
            prefs[KEY_USER_LOGGED_IN] = false
            prefs[KEY_USER_IS_GUEST] = false
            prefs.remove(KEY_USER_UID)
            prefs.remove(KEY_USER_EMAIL)
            prefs.remove(KEY_USER_NAME)
            prefs.remove(KEY_USER_PHOTO)
            prefs[KEY_ACTIVE_DATA_USER] = "guest"
        }
    }

    // The change is applied inside a single edit transaction, so readers never observe a partial
    // update.
    suspend fun setGuestMode() {
        context.dataStore.edit { it.setGuestMode() }
    }

    // The timestamp is stored in whatever unit the caller passes. lastSyncTime reads 0L until the
    // first call.
    suspend fun setLastSyncTime(timestamp: Long) {
        context.dataStore.edit { it[KEY_LAST_SYNC_TIME] = timestamp }
    }
}
