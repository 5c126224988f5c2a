/*
 * Sits between the screens and the data layers of a music app. It looks up, searches and resolves
 * tracks through the source manager and the backend API, and writes every track it returns into
 * the local database as song rows. It keeps favorites, playlists, history and saved artists and
 * albums in that database. It keeps one partition of that data per signed-in account or guest by
 * saving it to a JSON file, clearing the database and restoring the next account's data. Every
 * playlist or favorite change starts a background upload of the whole library to a sync server,
 * which is skipped for guests.
 */
package com.evlerix.app.data.repository

import com.evlerix.app.data.local.EvlerixDao
import com.evlerix.app.data.local.FavoriteEntity
import com.evlerix.app.data.local.HistoryEntity
import com.evlerix.app.data.local.PlaylistEntity
import com.evlerix.app.data.local.PlaylistItemEntity
import com.evlerix.app.data.local.SavedAlbumEntity
import com.evlerix.app.data.local.SavedArtistEntity
import com.evlerix.app.data.local.SongEntity
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.Album
import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.Lyrics
import com.evlerix.app.data.model.Playlist
import com.evlerix.app.data.model.PlaylistExport
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.data.model.UserSyncData
import com.evlerix.app.data.remote.EvlerixApiService
import com.evlerix.app.data.source.SourceManager
import com.evlerix.app.data.source.StreamResolutionResult
import com.evlerix.app.playback.EvlerixAudioCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class MusicRepository(
    internal val dao: EvlerixDao,
    internal val api: EvlerixApiService,
    val preferences: UserPreferences,
    val sourceManager: SourceManager,
    internal val context: android.content.Context
) {
    /**
     * One Gson instance is shared by library export and import, guest-file restore and the sync
     * payload.
     */
    internal val gson = com.google.gson.Gson()
    /**
     * Background jobs run here on the IO dispatcher. With a SupervisorJob, one failed launch does
     * not cancel the scope or the other jobs in it.
     */
    private val repositoryScope = kotlinx.coroutines.CoroutineScope(Dispatchers.IO + kotlinx.coroutines.SupervisorJob())

    init {
        // Runs at construction without being awaited, so the cleanup may still be running while
        // the first calls to the repository come in.
        repositoryScope.launch {
            cleanupCorruptPlaylists()
        }
    }

    // Removes playlists whose title is blank or just "d"
    suspend fun cleanupCorruptPlaylists() {
        try {
            // Reads one snapshot of the playlists rather than collecting the flow. Any exception
            // ends the loop silently, so the playlists after the failing one are left untouched.
            val playlistsList = dao.getAllPlaylists().first()
            for (p in playlistsList) {
                val title = p.title.trim().lowercase()
                if (title == "d" || title.isBlank()) {
                    dao.clearPlaylistItems(p.id)
                    dao.deletePlaylist(p.id)
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Emptied on every account switch, so one user's recommendations are never kept for the next
     * user.
     */
    internal var cachedRecommendations: List<Track> = emptyList()
    internal var lastRecsFetchTime: Long = 0L
    internal val RECS_TTL_MS = 3_600_000L // 60 minutes

    suspend fun getTrending(): List<Track> {
        // Each source is tried only when the one before it returned nothing: federated sources
        // first, then the online catalog capped at 25 results, then the backend.
        var results = sourceManager.getFederatedTrending()
        if (results.isEmpty()) {
            results = sourceManager.onlineCatalogAdapter.getTrending(25)
        }
        if (results.isEmpty()) {
            results = api.getTrending()
        }
        // Deduplicate by title and artist (case-insensitive)
        val deduplicated = results.distinctBy {
            "${it.title.lowercase().trim()}_${it.artist.lowercase().trim()}"
        }
        // The first occurrence of each key is kept, so the source's order survives. For example,
        // "Song " by "Artist" and "song" by "ARTIST " both become "song_artist" and only the
        // earlier one is returned and stored.
        dao.insertSongs(deduplicated.map { SongEntity.fromTrack(it) })
        return deduplicated
    }

    suspend fun search(query: String): List<Track> {
        // Uses the same three-step fallback and the same title and artist dedup as getTrending.
        var results = sourceManager.searchFederated(query)
        if (results.isEmpty()) {
            results = sourceManager.onlineCatalogAdapter.search(query, 25)
        }
        if (results.isEmpty()) {
            results = api.search(query)
        }
        // Deduplicate by title and artist (case-insensitive)
        val deduplicated = results.distinctBy {
            "${it.title.lowercase().trim()}_${it.artist.lowercase().trim()}"
        }
        dao.insertSongs(deduplicated.map { SongEntity.fromTrack(it) })
        return deduplicated
    }

    suspend fun resolveStream(track: Track): StreamResolutionResult {
        return withContext(Dispatchers.IO) {
            sourceManager.resolveStream(track)
        }
    }

    suspend fun getArtistProfile(artistName: String): Pair<Artist, List<Track>> {
        val sourceTracks = sourceManager.getArtistTracks(artistName)
        val backendProfile = api.getArtistProfile(artistName)

        // Keep only tracks whose artist matches the requested name
        val normA = artistName.lowercase().trim()
        // Source tracks come before the backend's top tracks, so they win the dedup below.
        val combinedRaw = sourceTracks + backendProfile.second
        val filteredFinal = combinedRaw.filter {
            val trackA = it.artist.lowercase().trim()
            // Keeps a track if either name contains the other or any requested word longer than
            // two letters appears in the track's artist. For "blue moon band" against "moon band
            // feat x", the word "moon" matches. A track with a blank artist always passes, because
            // every string contains the empty string.
            trackA.contains(normA) || normA.contains(trackA) || normA.split(" ").any { word -> word.length > 2 && trackA.contains(word) }
        }

        val combinedTracks = filteredFinal.distinctBy {
            "${it.title.lowercase().trim()}_${it.artist.lowercase().trim()}"
        }

        // The database write is skipped when nothing survives the filter. The artist is still
        // returned, built from the backend profile.
        if (combinedTracks.isNotEmpty()) {
            dao.insertSongs(combinedTracks.map { SongEntity.fromTrack(it) })
        }

        // Prefer the first track artwork, falling back to the profile's artwork
        val finalImgUrl = combinedTracks.firstOrNull { it.artworkUrl.isNotEmpty() }?.artworkUrl
            ?: backendProfile.first.artworkUrl

        // The backend's profile fields are kept, and only its artwork and top tracks are replaced
        // with the merged result.
        val finalArtist = backendProfile.first.copy(
            artworkUrl = finalImgUrl,
            topTracks = combinedTracks
        )
        return Pair(finalArtist, combinedTracks)
    }

    suspend fun getRecommendationsForTrack(
        artist: String,
        title: String,
        videoIdOrTrackId: String? = null
    ): List<Track> {
        // Results are stored as song rows only when the list is not empty. getRadioRecommendations
        // below passes even an empty list to insertSongs.
        val recs = api.getRecommendations(artist, title, videoIdOrTrackId)
        if (recs.isNotEmpty()) {
            dao.insertSongs(recs.map { SongEntity.fromTrack(it) })
        }
        return recs
    }

    suspend fun getRadioRecommendations(
        artist: String,
        title: String,
        videoId: String? = null
    ): List<Track> {
        val recs = api.getRadioRecommendations(artist, title, videoId)
        dao.insertSongs(recs.map { SongEntity.fromTrack(it) })
        return recs
    }

    suspend fun getRecommendations(forceRefresh: Boolean = false): List<Track> {
        return withContext(Dispatchers.IO) {
            getRecommendationsInternal(forceRefresh)
        }
    }

    suspend fun getLyrics(title: String, artist: String, durationMs: Long = 0L): Lyrics {
        return withContext(Dispatchers.IO) {
            // A null from the loader becomes an empty Lyrics marked as not found, so callers never
            // get null.
            LyricsLoader(artist, title, this@MusicRepository, durationMs).load() ?: Lyrics(false, emptyList())
        }
    }

    // Favorites
    fun getFavorites(): Flow<List<Track>> = FavoritesFlow(dao.getFavoriteSongs())
    fun isFavorite(songId: String): Flow<Boolean> = dao.isFavorite(songId)
    
    suspend fun getSongById(id: String): Track? {
        return dao.getSongById(id)?.toTrack()
    }
    
    suspend fun toggleFavorite(track: Track) {
        // The song row is written first, so the favorite always points at a stored song even if
        // the track came straight from search.
        dao.insertSong(SongEntity.fromTrack(track))
        // Reads the current state synchronously and flips it. Calling this twice restores the
        // original state.
        val isFav = dao.isFavoriteSync(track.id)
        if (isFav) {
            dao.deleteFavorite(track.id)
        } else {
            dao.insertFavorite(FavoriteEntity(songId = track.id))
        }
        // Returns before the upload finishes. The sync runs detached in repositoryScope.
        triggerBackgroundSync()
    }

    // Playlists
    fun getPlaylists(): Flow<List<Playlist>> = PlaylistsFlow(dao.getAllPlaylists())
    fun getSongsForPlaylist(playlistId: Long): Flow<List<Track>> = SongsForPlaylistFlow(dao.getSongsForPlaylist(playlistId))
    
    suspend fun createPlaylist(title: String): Long {
        val id = dao.insertPlaylist(PlaylistEntity(title = title))
        triggerBackgroundSync()
        return id
    }
    suspend fun renamePlaylist(playlistId: Long, newTitle: String) {
        // An unknown id returns quietly, with no sync started.
        val pl = dao.getPlaylistById(playlistId) ?: return
        dao.updatePlaylist(pl.copy(title = newTitle))
        triggerBackgroundSync()
    }
    suspend fun deletePlaylist(playlistId: Long) {
        // Items are cleared before the playlist row is deleted, so no items are left pointing at a
        // removed playlist.
        dao.clearPlaylistItems(playlistId)
        dao.deletePlaylist(playlistId)
        triggerBackgroundSync()
    }
    
    suspend fun addTrackToPlaylist(playlistId: Long, track: Track) {
        dao.insertSong(SongEntity.fromTrack(track))
        // Appends at the end: the new item goes one past the highest position, so after items at
        // 0..2 lose the one at 1, it gets position 3.
        val nextPosition = dao.getNextPlaylistPosition(playlistId)
        dao.insertPlaylistItem(
            PlaylistItemEntity(
                playlistId = playlistId,
                songId = track.id,
                position = nextPosition,
                sourceId = track.sourceId,
                sourceTrackId = track.sourceTrackId,
                canonicalUri = track.canonicalUri,
                playbackMode = track.playbackMode
            )
        )
        triggerBackgroundSync()
    }
    
    suspend fun removeTrackFromPlaylist(playlistId: Long, songId: String) {
        dao.removeSongFromPlaylist(playlistId, songId)
        triggerBackgroundSync()
    }

    suspend fun reorderPlaylist(playlistId: Long, reorderedTracks: List<Track>) {
        dao.clearPlaylistItems(playlistId)
        // Positions are rewritten densely from the list index. For example, [c, a, b] gives c=0,
        // a=1, b=2. Any track missing from the list is no longer in the playlist once this
        // finishes.
        val newItems = reorderedTracks.mapIndexed { index, track ->
            PlaylistItemEntity(
                playlistId = playlistId,
                songId = track.id,
                position = index,
                sourceId = track.sourceId,
                sourceTrackId = track.sourceTrackId,
                canonicalUri = track.canonicalUri,
                playbackMode = track.playbackMode
            )
        }
        dao.insertPlaylistItems(newItems)
        triggerBackgroundSync()
    }

    // History
    fun getRecentHistory(): Flow<List<Track>> = RecentHistoryFlow(dao.getRecentHistory(30))
    suspend fun recordHistory(track: Track) {
        // History rows point at a song id, so the song is stored first, as in toggleFavorite.
        dao.insertSong(SongEntity.fromTrack(track))
        dao.insertHistory(HistoryEntity(songId = track.id))
    }
    
    suspend fun clearHistory() {
        dao.clearHistory()
    }

    // Saved items (Artists / Albums)
    fun getSavedArtists(): Flow<List<SavedArtistEntity>> = dao.getAllSavedArtists()
    suspend fun saveArtist(artist: Artist) {
        dao.insertSavedArtist(SavedArtistEntity(id = artist.id, name = artist.name, artworkUrl = artist.artworkUrl))
    }
    suspend fun removeArtist(id: String) {
        dao.deleteSavedArtist(id)
    }

    fun getSavedAlbums(): Flow<List<SavedAlbumEntity>> = dao.getAllSavedAlbums()
    suspend fun saveAlbum(album: Album) {
        dao.insertSavedAlbum(SavedAlbumEntity(id = album.id, title = album.title, artist = album.artist, artworkUrl = album.artworkUrl, year = album.year))
    }
    suspend fun removeAlbum(id: String) {
        dao.deleteSavedAlbum(id)
    }

    // Local files scanner
    suspend fun scanLocalTracks(): List<Track> {
        // Tracks from the local scan are stored like remote ones, so playlists and favorites can
        // refer to them by id.
        return withContext(Dispatchers.IO) {
            val locals = sourceManager.localAdapter.scanLocalTracks()
            if (locals.isNotEmpty()) {
                dao.insertSongs(locals.map { SongEntity.fromTrack(it) })
            }
            locals
        }
    }

    // Export & Import (JSON Code functionality)
    data class LibraryExport(
        val version: Int = 2,
        val exportedAt: Long = System.currentTimeMillis(),
        val favorites: List<Track>,
        val playlists: List<PlaylistExport>
    )

    suspend fun exportLibraryJson(): String {
        return withContext(Dispatchers.IO) {
            // Each flow is read once with first(). The export is a snapshot, and the playlist
            // items keep their playlist order.
            val favs = dao.getFavoriteSongs().first().map { it.toTrack(true) }
            val pls = dao.getAllPlaylists().first()
            val playlistExports = pls.map { pl ->
                val items = dao.getSongsForPlaylist(pl.id).first().map { it.toTrack() }
                PlaylistExport(pl.title, items)
            }
            val exportPkg = LibraryExport(
                favorites = favs,
                playlists = playlistExports
            )
            gson.toJson(exportPkg)
        }
    }

    suspend fun importLibraryJson(jsonString: String): Boolean {
        return withContext(Dispatchers.IO) {
            // Favorites are written in reverse list order, so the first exported favorite is the
            // last one inserted. Each imported playlist gets a new id and is never merged with an
            // existing one of the same title.
            try {
                // Gson returns null for empty input, and that case reports false.
                val imported = gson.fromJson(jsonString, LibraryExport::class.java) ?: return@withContext false
                // Insert Favorites
                imported.favorites.asReversed().forEach { track ->
                    dao.insertSong(SongEntity.fromTrack(track))
                    dao.insertFavorite(FavoriteEntity(songId = track.id))
                }
                // Insert Playlists
                imported.playlists.forEach { pl ->
                    val playlistId = dao.insertPlaylist(PlaylistEntity(title = pl.title))
                    // Item positions come from the list index, so each imported playlist is packed
                    // from 0 upward.
                    pl.tracks.forEachIndexed { idx, track ->
                        dao.insertSong(SongEntity.fromTrack(track))
                        dao.insertPlaylistItem(
                            PlaylistItemEntity(
                                playlistId = playlistId,
                                songId = track.id,
                                position = idx,
                                sourceId = track.sourceId,
                                sourceTrackId = track.sourceTrackId,
                                canonicalUri = track.canonicalUri,
                                playbackMode = track.playbackMode
                            )
                        )
                    }
                }
                true
            } catch (e: Exception) {
                // Any parse or database error gives false. Rows written before the error are kept,
                // since nothing here rolls them back.
                false
            }
        }
    }

    // ---- Strict User-Based Data Partitioning & Sync Logic ----

    fun getUserStorageKey(user: UserProfile?): String {
        // A null user, a guest or a blank email all share the single "guest" partition.
        if (user == null || user.isGuest || user.email.isBlank()) return "guest"
        // Sanitize email into a storage key (replacing characters outside [a-z0-9._-] with '_')
        val cleanEmail = user.email.trim().lowercase()
        return cleanEmail.replace(Regex("[^a-z0-9._-]"), "_")
    }

    suspend fun clearLocalRoomData() {
        // Only favorites, playlists, playlist items and history are cleared here. Song rows and
        // saved artists and albums stay for the next account.
        dao.clearFavorites()
        dao.clearAllPlaylists()
        dao.clearAllPlaylistItems()
        dao.clearHistory()
        cachedRecommendations = emptyList()
    }

    /**
     * Runs the write off the main thread. The user defaults to null when only a key is known, as
     * in ensureUserDataSwitched.
     */
    suspend fun saveUserDataToFile(userKey: String, user: UserProfile? = null): Any? {
        return withContext(Dispatchers.IO) {
            saveUserDataToFileBlock(user, userKey)
        }
    }


    suspend fun restoreUserDataFromSync(data: UserSyncData) {
        withContext(Dispatchers.IO) {
            restoreUserDataFromSyncBlock(data)
        }
    }

    // ---- Automatic Triggering Hooks ----

    suspend fun ensureUserDataSwitched(currentUser: UserProfile?) {
        withContext(Dispatchers.IO) {
            // The order below matters: the outgoing data must be saved before clearLocalRoomData
            // wipes it, and the active key is set only after the new data is loaded.
            val targetKey = getUserStorageKey(currentUser)
            // A null or empty active key means no earlier partition exists, so nothing is saved
            // before clearing.
            val activeKey = preferences.activeDataUser.first()
            
            // If matching key, do nothing
            if (activeKey == targetKey) return@withContext
            
            // 1. Save existing data to the previously active user's file
            if (!activeKey.isNullOrEmpty()) {
                saveUserDataToFile(activeKey)
            }

            // 2. Clear current local Room cache
            clearLocalRoomData()

            // 3. Restore target user's stored data or guest data
            if (currentUser != null && !currentUser.isGuest && currentUser.email.isNotBlank()) {
                // A real account loads its data through the login sync. Everyone else gets the
                // guest file, if it exists and is not empty.
                syncOnLogin(currentUser)
            } else {
                // Restore guest file data
                val guestFile = File(context.filesDir, "user_sync_guest.json")
                // A missing, empty or unparsable guest file leaves the database empty without
                // failing the switch.
                if (guestFile.exists() && guestFile.length() > 0) {
                    try {
                        val jsonText = guestFile.readText()
                        val guestData = gson.fromJson(jsonText, UserSyncData::class.java)
                        if (guestData != null) {
                            restoreUserDataFromSync(guestData)
                        }
                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }

            // 4. Mark target key as active
            preferences.setActiveDataUser(targetKey)
            cachedRecommendations = emptyList()
        }
    }

    suspend fun onUserLoggedIn(profile: UserProfile) {
        withContext(Dispatchers.IO) {
            val targetKey = getUserStorageKey(profile)
            // If the key being logged into is already active, nothing is saved first. The database
            // is still cleared and reloaded from syncOnLogin.
            val currentActiveKey = preferences.activeDataUser.first()
            
            // 1. Write current active Room data to current active account's file before clearing!
            if (!currentActiveKey.isNullOrEmpty() && currentActiveKey != targetKey) {
                saveUserDataToFile(currentActiveKey)
            }
            
            // 2. Clear current Room database
            clearLocalRoomData()
            
            // 3. Load the new user's data
            syncOnLogin(profile)
            
            // 4. Set as current active key
            preferences.setActiveDataUser(targetKey)
            cachedRecommendations = emptyList()
        }
    }

    suspend fun onUserLoggedOut() {
        withContext(Dispatchers.IO) {
            // Uses the current user from preferences, not the stored active key, to pick the file
            // to save.
            val user = preferences.currentUser.first()
            val currentKey = getUserStorageKey(user)
            
            // 1. Save current Room data to current account's local JSON
            saveUserDataToFile(currentKey, user)
            
            // 2. Sync it to cloud if reachable
            if (user != null && !user.isGuest && user.email.isNotBlank()) {
                try {
                    // Runs while the database still holds this user's data, because syncUserData
                    // reads it from Room. An upload failure does not stop the logout.
                    syncUserData()
                } catch (e: Exception) {
                    // continue
                }
            }
            
            // 3. Clear current Room database
            clearLocalRoomData()
            
            // 4. Restore guest data
            val guestFile = File(context.filesDir, "user_sync_guest.json")
            // Same guest restore as in ensureUserDataSwitched. The active key ends as "guest"
            // whether or not the file was found.
            if (guestFile.exists() && guestFile.length() > 0) {
                try {
                    val jsonText = guestFile.readText()
                    val guestData = gson.fromJson(jsonText, UserSyncData::class.java)
                    if (guestData != null) {
                        restoreUserDataFromSync(guestData)
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
            
            // 5. Update state
            preferences.setActiveDataUser("guest")
            cachedRecommendations = emptyList()
        }
    }

    suspend fun onGuestModeActivated() {
        withContext(Dispatchers.IO) {
            val user = preferences.currentUser.first()
            // When the current user already maps to "guest", nothing is saved before clearing.
            val currentKey = getUserStorageKey(user)
            
            // 1. Save current data based on current active user's account
            if (currentKey != "guest") {
                saveUserDataToFile(currentKey, user)
            }
            
            // 2. Clear current Room database
            clearLocalRoomData()
            
            // 3. Restore guest data
            val guestFile = File(context.filesDir, "user_sync_guest.json")
            if (guestFile.exists() && guestFile.length() > 0) {
                try {
                    val jsonText = guestFile.readText()
                    val guestData = gson.fromJson(jsonText, UserSyncData::class.java)
                    if (guestData != null) {
                        restoreUserDataFromSync(guestData)
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
            
            // 4. Update state
            preferences.setActiveDataUser("guest")
            cachedRecommendations = emptyList()
        }
    }
    fun triggerBackgroundSync() {
        // Each call starts its own job. Guests skip the upload, and every exception is swallowed,
        // so a failed sync never reaches the caller.
        repositoryScope.launch {
            try {
                val user = preferences.currentUser.first()
                if (user != null && !user.isGuest && user.email.isNotBlank()) {
                    syncUserData()
                }
            } catch (e: Exception) {
                // background save fails, safely continue
            }
        }
    }

    suspend fun syncUserData(): Boolean {
        return withContext(Dispatchers.IO) {
            // Reads the current user, not the active data key, to decide whether to upload.
            val user = preferences.currentUser.first()
            if (user == null || user.isGuest || user.email.isBlank()) {
                // For guests only the local file is written, and success is reported.
                saveUserDataToFile("guest", user)
                return@withContext true
            }
            
            val email = user.email.trim().lowercase()
            val name = if (user.displayName.isBlank()) email.substringBefore("@") else user.displayName
            val photo = user.photoUrl
            val userKey = getUserStorageKey(user)

            val currentFavs = dao.getFavoriteSongs().first().map { it.toTrack(true) }
            val currentPlaylistExports = dao.getAllPlaylists().first().map { pl ->
                val items = dao.getSongsForPlaylist(pl.id).first().map { it.toTrack() }
                PlaylistExport(pl.title, items)
            }
            // Uploads up to 50 history entries, while the history screen shows 30.
            val recentHistoryItems = dao.getRecentHistory(50).first().map { it.toTrack() }
            val currentEq = preferences.eqPreset.first()

            val payload = UserSyncData(
                email = email,
                displayName = name,
                photoUrl = photo,
                favorites = currentFavs,
                playlists = currentPlaylistExports,
                eqPreset = currentEq,
                recentHistory = recentHistoryItems,
                updatedAt = System.currentTimeMillis()
            )

            // 1. Always protect user data by writing a local JSON backup first
            saveUserDataToFile(userKey, user)

            // 2. Attempt to upload the JSON data to the cloud sync server
            var success = false
            try {
                // Dropping a trailing "/" keeps a single slash before "/api/user/sync".
                val backend = preferences.backendUrl.first().trim().removeSuffix("/")
                if (backend.isEmpty()) return@withContext true
                if (backend.startsWith("local://")) return@withContext true
                if (!backend.startsWith("http://") && !backend.startsWith("https://")) return@withContext false

                // Built per call with two-second connect, read and write timeouts, so an
                // unreachable server fails quickly.
                val quickClient = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
                    .writeTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
                val json = gson.toJson(payload)
                val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
                val req = Request.Builder()
                    .url("$backend/api/user/sync")
                    .post(body)
                    .header("User-Agent", "Evlerix-Android/2.0.1")
                    .build()

                // use closes the response. Only a 2xx status sets success and the last sync time.
                quickClient.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        success = true
                        preferences.setLastSyncTime(System.currentTimeMillis())
                    }
                }
            } catch (ex: Exception) {
                // Network error or server unreachable. Fall back smoothly to local persistence.
                android.util.Log.i("MusicRepository", "Sync server offline (${ex.message}), local backup retained.")
            }
            
            // Record the sync time after a successful upload
            if (success) {
                preferences.setLastSyncTime(System.currentTimeMillis())
            }
            // False means the upload failed or got a non-2xx status. The local backup was still
            // written before the attempt.
            return@withContext success
        }
    }

    /**
     * Moves the login sync onto the IO dispatcher. Both login and account-switch paths call it
     * after the database is cleared.
     */
    suspend fun syncOnLogin(profile: UserProfile): Boolean {
        return withContext(Dispatchers.IO) {
            syncOnLoginBlock(profile)
        }
    }

    suspend fun clearAudioCache() {
        withContext(Dispatchers.IO) {
            try {
                val cache = EvlerixAudioCache.getInstance(context)
                if (cache != null) {
                    // Iterates a copy of the keys, so removing resources does not change the
                    // collection being looped over. A failure on one key is skipped.
                    for (key in cache.keys.toList()) {
                        try {
                            cache.removeResource(key)
                        } catch (ex: Exception) {
                            // ignore
                        }
                    }
                }
            } catch (e: Exception) {
                // The cache directory is deleted directly only when getting or walking the cache
                // instance throws. A null instance leaves everything in place.
                try {
                    val cacheDir = java.io.File(context.cacheDir, "evlerix_audio_cache")
                    if (cacheDir.exists()) {
                        cacheDir.deleteRecursively()
                    }
                } catch (ex: Exception) {
                    // ignore
                }
            }
        }
    }
}
