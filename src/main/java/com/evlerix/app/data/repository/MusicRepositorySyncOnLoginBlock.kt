/*
 * Restores a signed-in user's data at login. It prefers the backend's sync endpoint and falls back
 * to the local JSON file that saveUserDataToFileBlock writes. Every path returns true, so the
 * result never signals failure to the caller.
 */
package com.evlerix.app.data.repository

import android.net.Uri

import com.evlerix.app.data.model.SyncServerResponse
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.data.model.UserSyncData

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.first

import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun MusicRepository.syncOnLoginBlock(profile: UserProfile): Boolean {
    val email = profile.email.trim().lowercase(Locale.ROOT)
    if (email.isBlank() || profile.isGuest) return true
    val userKey = getUserStorageKey(profile)

    var loadedRemote = false

    // 1. Try to load user data from remote backend first
    try {
        val baseUrl = preferences.backendUrl.first().trim().removeSuffix("/")
        // A backend URL without an http or https scheme skips the network and goes straight to the
        // local file.
        if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
            // Two-second connect and read timeouts keep login from stalling long when the backend
            // is unreachable.
            val client = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url("$baseUrl/api/user/sync?email=${Uri.encode(email)}")
                .get()
                .header("User-Agent", "Evlerix-Android/2.0.1")
                .build()
            val srvResponse = client.newCall(request).execute()
            if (srvResponse.isSuccessful) {
                // Gson returns null for an empty body, so a blank response falls through to the
                // local file.
                val body = srvResponse.body?.string() ?: ""
                val remoteData = gson.fromJson(body, SyncServerResponse::class.java)
                val syncData = remoteData?.data
                if (syncData != null) {
                    restoreUserDataFromSync(syncData)
                    loadedRemote = true
                }
            }
            srvResponse.close()
        }
    } catch (_: Exception) {}

    if (loadedRemote) return true

    // 2. Fallback to local storage if remote is not configured or failed
    try {
        val file = File(context.filesDir, "user_sync_$userKey.json")
        // With no saved file or an empty one, syncUserData() runs instead of a restore.
        if (!file.exists() || file.length() <= 0L) {
            syncUserData()
            return true
        }
        val json = file.readText()
        val syncData = gson.fromJson(json, UserSyncData::class.java)
        // If the JSON parses to null, nothing is restored, but the method still reports true.
        if (syncData != null) {
            restoreUserDataFromSync(syncData)
        }
        return true
    } catch (e: Exception) {
        return true
    }
}
