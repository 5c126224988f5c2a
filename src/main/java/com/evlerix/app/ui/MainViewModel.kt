/*
 * Exposes everything the screens show as StateFlows or Compose snapshot state and turns user
 * actions into calls on the repository, the preferences or the playback manager. Most read-only
 * state is a repository or preferences flow shared eagerly in viewModelScope, so it is collected
 * for the whole life of the view model. Settings such as shuffle, repeat and the equalizer are
 * written to the preferences and not to the player, and the UI sees them again through the flows
 * built from the preferences. The init block starts the long-running collectors for user data,
 * lyrics, favourite ids and progress, and it also starts the first trending and recommendation
 * loads.
 */
package com.evlerix.app.ui

import android.content.Context
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evlerix.app.auth.GoogleAuthManager
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.EqualizerPreset
import com.evlerix.app.data.model.Lyrics
import com.evlerix.app.data.model.Playlist
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.data.repository.MusicRepository
import com.evlerix.app.playback.PlaybackManager
import com.evlerix.app.playback.PlaybackStatus
import com.evlerix.app.playback.playingFlow
import com.evlerix.app.playback.upcomingQueue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * The screens' one view model: state is read from the repository, the preferences and the
 * playback manager; every action is handed to one of them.
 */
class MainViewModel(
    val repository: MusicRepository,
    val playbackManager: PlaybackManager,
    val preferences: UserPreferences,
) : ViewModel() {

    /**
     * Eager sharing starts collecting the upstream as soon as the property is built, so the value
     * is already current when a screen first reads it, and the collection ends only when
     * viewModelScope is cancelled.
     */
    private fun <T> Flow<T>.state(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    // ── Playback ──
    val currentTrack: StateFlow<Track?> = playbackManager.currentTrack
    /**
     * The extension flows are wrapped here, while the manager's own StateFlows above are passed
     * through without a copy.
     */
    val isPlaying: StateFlow<Boolean> = playbackManager.playingFlow().state(false)
    val playbackStatus: StateFlow<PlaybackStatus> = playbackManager.playbackStatus
    val queue: StateFlow<List<Track>> = playbackManager.queue
    val currentIndex: StateFlow<Int> = playbackManager.currentIndex
    /**
     * The upcoming list starts at the item after currentIndex, and the position-based queue
     * methods below translate their positions back into full-queue indices.
     */
    val upcomingQueue: StateFlow<List<Track>> = playbackManager.upcomingQueue().state(emptyList())
    val shuffle: StateFlow<Boolean> = playbackManager.shuffle
    val repeatMode: StateFlow<Int> = playbackManager.repeatMode

    /** Position / duration of the controller, a snapshot state so the mini player's bar redraws. */
    val progressFraction = mutableFloatStateOf(0f)

    // ── Library ──
    val trendingTracks = MutableStateFlow<List<Track>>(emptyList())
    val historyTracks: StateFlow<List<Track>> = repository.getRecentHistory().state(emptyList())
    val favoriteTracks: StateFlow<List<Track>> = repository.getFavorites().state(emptyList())
    val playlists: StateFlow<List<Playlist>> = repository.getPlaylists().state(emptyList())
    val recommendations = MutableStateFlow<List<Track>>(emptyList())
    val isLoadingRecommendations = MutableStateFlow(false)
    val hideRecommendations: StateFlow<Boolean> = preferences.hideRecommendations.state(false)
    val localTracks = MutableStateFlow<List<Track>>(emptyList())
    /**
     * flatMapLatest drops the previous track's favourite flow when the track changes; with no
     * track the value is false.
     */
    val isFavorite: StateFlow<Boolean> = currentTrack
        .flatMapLatest { t -> t?.let { repository.isFavorite(it.id) } ?: flowOf(false) }
        .state(false)

    // Favourite ids as snapshot state, so composables calling isTrackFavorite recompose on a change.
    private val favoriteIds = mutableStateOf<Set<String>>(emptySet())

    // ── Lyrics ──
    val lyrics = MutableStateFlow<Lyrics?>(null)
    val isLoadingLyrics = MutableStateFlow(false)

    // ── Equalizer ──
    val eqBands: StateFlow<FloatArray> = preferences.eqBands.state(FloatArray(21))
    /**
     * Starts with all 21 bands at zero and the "flat" name until the stored values arrive.
     */
    val eqPreset: StateFlow<String> = preferences.eqPreset.state("flat")
    val limiterEnabled: StateFlow<Boolean> = preferences.limiterEnabled.state(false)
    val preampDb: StateFlow<Float> = preferences.preampDb.state(0f)
    /**
     * Each preset has 21 band gains. In bass, band 0 gets 6 and band 5 gets 1. In treble, band 15
     * gets 1 and band 20 gets 6. Vocal lifts bands 9 to 15 by 4.
     */
    val equalizerPresets: List<EqualizerPreset> = listOf(
        EqualizerPreset("flat", FloatArray(21)),
        EqualizerPreset("bass", FloatArray(21) { i -> if (i < 6) 6f - i else 0f }),
        EqualizerPreset("vocal", FloatArray(21) { i -> if (i in 9..15) 4f else 0f }),
        EqualizerPreset("treble", FloatArray(21) { i -> if (i > 14) (i - 14).toFloat() else 0f }),
    )

    // ── Account and settings ──
    val isUserLoggedIn: StateFlow<Boolean> = preferences.isUserLoggedIn.state(false)
    val currentUser: StateFlow<UserProfile?> = preferences.currentUser.state(null)
    val backendUrl: StateFlow<String> = preferences.backendUrl.state("")
    val crossfadeSeconds: StateFlow<Int> = preferences.crossfadeSeconds.state(0)
    val lastSyncTime: StateFlow<Long> = preferences.lastSyncTime.state(0L)
    val isSyncing = MutableStateFlow(false)

    // ── Search ──
    val searchQuery = MutableStateFlow("")
    val searchResults = MutableStateFlow<List<Track>>(emptyList())
    /** Source id the results are narrowed to; null shows every source. */
    val searchSourceFilter = MutableStateFlow<String?>(null)
    /**
     * Recomputed whenever either the results or the filter changes, so changing the source filter
     * needs no new search.
     */
    val filteredSearchResults: StateFlow<List<Track>> = combine(searchResults, searchSourceFilter) { r, s ->
        MainViewModelFilteredSearchResults()(r, s)
    }.state(emptyList())
    /**
     * transformLatest restarts the recent-search flow whenever the user changes, so the list
     * follows the signed-in account.
     */
    val recentSearches: StateFlow<List<String>> = preferences.currentUser
        .transformLatest { MainViewModelRecentSearches(this@MainViewModel)(this, it) }
        .state(emptyList())
    /**
     * Holds the search in flight so that a newer query can cancel it.
     */
    private var searchJob: Job? = null

    /** Track waiting for a playlist choice after a long press; null when no choice is open. */
    val addToPlaylistTrack = MutableStateFlow<Track?>(null)

    init {
        // Runs once with the first emitted user so the repository's data matches the account
        // before the screens start reading.
        viewModelScope.launch { repository.ensureUserDataSwitched(preferences.currentUser.first()) }
        viewModelScope.launch {
            // Only a change of track id reaches the lyrics collector, so a new emission for the
            // same track does not fetch its lyrics again.
            playbackManager.currentTrack.distinctUntilChangedBy { it?.id }.collect(LyricsTrackCollector(this@MainViewModel))
        }
        // Kept as a set so that each isTrackFavorite check is a membership test and not a list
        // scan.
        viewModelScope.launch { favoriteTracks.collect { l -> favoriteIds.value = l.map { it.id }.toSet() } }
        viewModelScope.launch {
            // Polled while the player runs; once on every other status change.
            playbackStatus.collectLatest { status ->
                while (true) {
                    val c = playbackManager.controller
                    // With no controller both position and duration are passed as 0.
                    progressFraction.floatValue = MainViewModelProgressFraction()(c?.currentPosition ?: 0, c?.duration ?: 0)
                    // collectLatest cancels this loop on every status change, so each status other
                    // than playing or buffering writes the fraction once and stops, while those
                    // two refresh it every 500 ms.
                    if (status != PlaybackStatus.PLAYING && status != PlaybackStatus.BUFFERING) break
                    delay(500)
                }
            }
        }
        viewModelScope.launch { trendingTracks.value = repository.getTrending() }
        loadRecommendations()
    }

    // ── Transport ──
    fun playTrack(track: Track, queue: List<Track> = emptyList()) {
        playbackManager.playTrack(track, queue)
    }

    /**
     * An empty list does nothing, and startIndex picks the track that starts playing within the
     * new queue.
     */
    fun playQueue(tracks: List<Track>, startIndex: Int) {
        if (tracks.isEmpty()) return
        playbackManager.playTrack(tracks[startIndex], tracks)
    }

    fun togglePlayPause() {
        // Reads the derived isPlaying value and not playbackStatus, so a buffering player counts
        // as paused here.
        if (isPlaying.value) playbackManager.pause() else playbackManager.resume()
    }

    fun playNext() = playbackManager.playNext()
    fun playPrevious() = playbackManager.playPrevious()
    fun seekTo(positionMs: Long) = playbackManager.seekTo(positionMs)

    // ── Queue ──
    fun addToQueue(track: Track) = playbackManager.addToQueue(track)
    fun removeFromQueue(index: Int) = playbackManager.removeFromQueue(index)
    /**
     * Position 0 is the track right after the current one: with currentIndex 2, position 0 removes
     * full index 3.
     */
    fun removeFromUpcomingQueue(position: Int) = removeFromQueue(currentIndex.value + 1 + position)
    fun clearUpcomingQueue() = playbackManager.clearUpcoming()
    fun jumpToQueueIndex(index: Int) = playbackManager.skipToIndex(index)
    fun playFromUpcoming(position: Int) = jumpToQueueIndex(currentIndex.value + 1 + position)

    /** position is relative to the upcoming list, toIndex is a full-queue index. */
    fun moveUpcomingTrack(currentIndex: Int, position: Int, toIndex: Int) {
        // The currentIndex parameter shadows the property, so the caller's index is used:
        // currentIndex 3 and position 0 move full index 4 to toIndex.
        playbackManager.moveQueueItem(currentIndex + 1 + position, toIndex)
    }

    fun toggleShuffle() {
        // The flip is based on the current shuffle value and is only saved to the preferences; the
        // player's change arrives through the manager's shuffle flow.
        viewModelScope.launch { preferences.setShuffleEnabled(!shuffle.value) }
    }

    /** Off → one → all → off. */
    fun cycleRepeat() = setRepeatMode((repeatMode.value + 1) % 3)

    fun setRepeatMode(mode: Int) {
        viewModelScope.launch { preferences.setRepeatMode(mode) }
    }

    // ── Favourites ──
    fun toggleFavorite(track: Track) {
        viewModelScope.launch { repository.toggleFavorite(track) }
    }

    /**
     * Reading favoriteIds here makes the calling composable observe it, so a favourite change
     * recomposes the row.
     */
    fun isTrackFavorite(trackId: String): Boolean = trackId in favoriteIds.value

    // ── Lyrics ──
    suspend fun loadLyrics(track: Track) {
        isLoadingLyrics.value = true
        lyrics.value = repository.getLyrics(track.title, track.artist, track.durationMs)
        isLoadingLyrics.value = false
    }

    // ── Search ──
    fun onSearchQueryChanged(query: String) {
        searchQuery.value = query
        // Cancelling first keeps a slower, older search from overwriting the results of the newer
        // query.
        searchJob?.cancel()
        // A blank query clears the results without calling the repository and is not saved as a
        // recent search.
        if (query.isBlank()) {
            searchResults.value = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            searchResults.value = repository.search(query)
            // The query is saved only after the search returns, under the storage key of the
            // current user.
            preferences.addRecentSearch(repository.getUserStorageKey(currentUser.value), query)
        }
    }

    fun setSearchSourceFilter(sourceId: String?) {
        searchSourceFilter.value = sourceId
    }

    fun removeRecentSearch(query: String) {
        viewModelScope.launch { preferences.removeRecentSearch(repository.getUserStorageKey(currentUser.value), query) }
    }

    fun clearRecentSearches() {
        viewModelScope.launch { preferences.clearRecentSearches(repository.getUserStorageKey(currentUser.value)) }
    }

    // ── Home ──
    fun loadRecommendations(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            isLoadingRecommendations.value = true
            // forceRefresh is passed through; the loading flag is set for the duration of the
            // call.
            recommendations.value = repository.getRecommendations(forceRefresh)
            isLoadingRecommendations.value = false
        }
    }

    fun setHideRecommendations(hide: Boolean) {
        viewModelScope.launch { preferences.setHideRecommendations(hide) }
    }

    fun scanLocalTracks() {
        viewModelScope.launch { localTracks.value = repository.scanLocalTracks() }
    }

    fun startArtistRadio(artistName: String, context: Context? = null, onStarted: () -> Unit = {}) {
        viewModelScope.launch {
            // The artist's radio list is started from its first track and onStarted runs only
            // after playQueue; an empty list plays nothing but still calls onStarted.
            playQueue(repository.getRadioRecommendations(artistName, ""), 0)
            onStarted()
        }
    }

    fun startMaiDj(onReady: () -> Unit) {
        viewModelScope.launch {
            // Always asks the repository for fresh recommendations and plays them from the first
            // track before onReady runs.
            playQueue(repository.getRecommendations(true), 0)
            onReady()
        }
    }

    suspend fun getArtistProfile(name: String): Pair<Artist, List<Track>> = repository.getArtistProfile(name)

    // ── Playlists ──
    fun createPlaylist(title: String) {
        viewModelScope.launch { repository.createPlaylist(title) }
    }

    /**
     * Derived from the full playlists flow, so it emits null while no playlist has this id.
     */
    fun getPlaylist(id: Long): Flow<Playlist?> = repository.getPlaylists().map { l -> l.firstOrNull { it.id == id } }
    fun getSongsForPlaylist(id: Long): Flow<List<Track>> = repository.getSongsForPlaylist(id)

    fun showAddToPlaylist(track: Track) {
        addToPlaylistTrack.value = track
    }

    fun addTrackToPlaylist(playlistId: Long, track: Track) {
        // The choice is closed right away, before the insert finishes.
        addToPlaylistTrack.value = null
        viewModelScope.launch { repository.addTrackToPlaylist(playlistId, track) }
    }

    // ── Equalizer ──
    fun setEqBand(index: Int, gain: Float) {
        // The current array is copied and the copy edited, so the value already held by eqBands is
        // never changed in place.
        viewModelScope.launch { preferences.setEqBands(eqBands.value.copyOf().also { it[index] = gain }) }
    }

    fun applyPreset(preset: EqualizerPreset) {
        viewModelScope.launch {
            // Bands are stored before the name; the two writes are separate preference updates.
            preferences.setEqBands(preset.bands)
            preferences.setEqPreset(preset.name)
        }
    }

    /**
     * Index 0 is the "flat" preset, all zero.
     */
    fun resetEq() = applyPreset(equalizerPresets[0])

    fun setPreampDb(db: Float) {
        viewModelScope.launch { preferences.setPreampDb(db) }
    }

    fun setLimiterEnabled(enabled: Boolean) {
        viewModelScope.launch { preferences.setLimiterEnabled(enabled) }
    }

    // ── Account ──
    fun loginWithProfile(profile: UserProfile, onComplete: () -> Unit) {
        viewModelScope.launch {
            // The session first: onUserLoggedIn saves the outgoing library under the active key it
            // reads itself, and its sync fallback must see the new user.
            preferences.saveUserSession(profile)
            repository.onUserLoggedIn(profile)
            onComplete()
        }
    }

    fun logout(context: Context? = null, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // The library is saved under the user it reads before the session is cleared.
            repository.onUserLoggedOut()
            // With a context the sign-out goes through GoogleAuthManager; without one only the
            // stored session is cleared.
            if (context != null) GoogleAuthManager(context, preferences).signOut() else preferences.clearUserSession()
            onDone()
        }
    }

    fun syncNow(onSuccess: () -> Unit, onError: () -> Unit) {
        viewModelScope.launch {
            isSyncing.value = true
            val ok = repository.syncUserData()
            isSyncing.value = false
            // isSyncing is cleared before the callback, so the UI is no longer in the syncing
            // state when onSuccess or onError runs.
            if (ok) onSuccess() else onError()
        }
    }

    fun triggerDatabaseSync(restore: Boolean, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            isSyncing.value = true
            // Restore syncs for the current user, while the other path does the same user-data
            // sync as syncNow; the callback never gets a message, only the result.
            val ok = if (restore) repository.syncOnLogin(currentUser.value!!) else repository.syncUserData()
            isSyncing.value = false
            onResult(ok, null)
        }
    }

    suspend fun exportLibrary(): String = repository.exportLibraryJson()
    suspend fun importDatabaseFromJson(json: String): Boolean = repository.importLibraryJson(json)

    fun clearAudioCache() {
        viewModelScope.launch { repository.clearAudioCache() }
    }

    fun setBackendUrl(url: String) {
        viewModelScope.launch { preferences.setBackendUrl(url) }
    }
}
