/*
 * Builds a snapshot of the user's data and writes it as JSON to a per-user file in the app's
 * private files directory. The profile fields come from the given user or from the storage key.
 * Favourites, every playlist with its tracks, the 50 most recent history entries and the EQ preset
 * are read from the DAO and preferences. They are packed into a UserSyncData stamped with the
 * current time. Any exception is only logged, so callers never see a failure.
 */
package com.evlerix.app.data.repository

import android.util.Log

import com.evlerix.app.data.model.PlaylistExport
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.data.model.UserSyncData

import java.io.File

import kotlinx.coroutines.flow.first

suspend fun MusicRepository.saveUserDataToFileBlock(user: UserProfile?, userKey: String) {
    try {
        // Guests never keep their own e-mail; fall back to one derived from the storage key
        val email = (user?.takeIf { !it.isGuest }?.email)
            ?: if (userKey == "guest") "invitado@guest.example" else userKey.replace("_", "@")
        val name = user?.displayName ?: if (userKey == "guest") "Invitado" else "Usuario Evlerix"
        val photo = user?.photoUrl ?: ""

        // first() takes only the current emission of each flow, so the export is a one-time
        // snapshot rather than a live view.
        val favorites = dao.getFavoriteSongs().first().map { it.toTrack(true) }
        val playlists = dao.getAllPlaylists().first()
        // Each playlist costs one more DAO query, and the export keeps the order returned by
        // getAllPlaylists.
        val playlistsExport = playlists.map { playlist ->
            PlaylistExport(
                playlist.title,
                dao.getSongsForPlaylist(playlist.id).first().map { it.toTrack() }
            )
        }
        val history = dao.getRecentHistory(50).first().map { it.toTrack() }
        val eqPreset = preferences.eqPreset.first()

        val syncData = UserSyncData(
            email,
            name,
            photo,
            favorites,
            playlistsExport,
            eqPreset,
            history,
            System.currentTimeMillis()
        )

        // The same key always maps to the same file, so each save replaces the previous one, and
        // syncOnLoginBlock reads this name back.
        val file = File(context.filesDir, "user_sync_$userKey.json")
        file.writeText(gson.toJson(syncData))
    } catch (e: Exception) {
        Log.w("MusicRepository", "Error saving local user data for $userKey: ${e.message}")
    }
}
