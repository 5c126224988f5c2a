package com.evlerix.app.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.repository.MusicRepository
import com.evlerix.app.data.source.AudioStreamResolver
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's side of playback: the queue and state the screens show, and a MediaController on
 * PlaybackService's session. Controller calls run on the main thread.
 */
class PlaybackManager(
    private val context: Context,
    val repository: MusicRepository,
    val preferences: UserPreferences
) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var controllerFuture: ListenableFuture<MediaController>? = null
    var controller: MediaController? = null

    /** The newest playTrack request; older ones drop their result. */
    var currentRequestId = ""
    var retryCount = 0
    var crossfadeSeconds = 0

    internal val _queue = MutableStateFlow<List<Track>>(emptyList())
    val queue: StateFlow<List<Track>> = _queue.asStateFlow()
    internal val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()
    internal val _currentTrack = MutableStateFlow<Track?>(null)
    val currentTrack: StateFlow<Track?> = _currentTrack.asStateFlow()
    internal val _playbackStatus = MutableStateFlow(PlaybackStatus.IDLE)
    val playbackStatus: StateFlow<PlaybackStatus> = _playbackStatus.asStateFlow()
    internal val _repeatMode = MutableStateFlow(Player.REPEAT_MODE_OFF)
    val repeatMode: StateFlow<Int> = _repeatMode.asStateFlow()
    internal val _shuffle = MutableStateFlow(false)
    val shuffle: StateFlow<Boolean> = _shuffle.asStateFlow()
    internal val _playbackErrorMessage = MutableStateFlow<String?>(null)
    val playbackErrorMessage: StateFlow<String?> = _playbackErrorMessage.asStateFlow()

    private var prefetchJob: Job? = null
    private var transitionJob: Job? = null

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val c = controller ?: return
            // A replaced item (error recovery) keeps its retries; moving to another item starts over.
            if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) retryCount = 0
            _currentIndex.value = c.currentMediaItemIndex
            _queue.value.getOrNull(c.currentMediaItemIndex)?.let { _currentTrack.value = it }
            transitionJob?.cancel()
            transitionJob = scope.launch { afterMediaItemTransition() }
        }

        // Equal media items (a track queued twice) report no transition: the index follows the controller here too.
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            _currentIndex.value = (controller ?: return).currentMediaItemIndex
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updateStatus(controller ?: return)
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val c = controller ?: return
            val track = _currentTrack.value ?: return
            // Paused: the saved session keeps this position for restoreLastSession.
            if (!playWhenReady) {
                val positionMs = c.currentPosition
                scope.launch {
                    preferences.savePlaybackSession(repository.getUserStorageKey(preferences.currentUser.first()), track.id, positionMs)
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            updateStatus(controller ?: return)
            if (playbackState == Player.STATE_ENDED) scope.launch(Dispatchers.Main) { onPlaybackEnded() }
        }

        override fun onPlayerError(error: PlaybackException) {
            retryCount++
            val track = _currentTrack.value ?: return
            scope.launch { resolveTrackAfterError(track, error) }
        }
    }

    private fun updateStatus(c: Player) {
        _playbackStatus.value = when {
            c.playbackState == Player.STATE_BUFFERING -> PlaybackStatus.BUFFERING
            c.isPlaying -> PlaybackStatus.PLAYING
            // An error stays shown while the player is idle.
            c.playbackState == Player.STATE_IDLE && _playbackStatus.value == PlaybackStatus.ERROR -> PlaybackStatus.ERROR
            c.playbackState == Player.STATE_IDLE -> PlaybackStatus.IDLE
            else -> PlaybackStatus.PAUSED
        }
    }

    init {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        controllerFuture = future
        future.addListener({
            val c = future.get()
            c.addListener(listener)
            c.repeatMode = _repeatMode.value
            c.shuffleModeEnabled = _shuffle.value
            controller = c
            restoreLastSession()
        }, MoreExecutors.directExecutor())

        scope.launch(Dispatchers.Main) { preferences.repeatMode.collect(RepeatModeCollector(this@PlaybackManager)) }
        scope.launch(Dispatchers.Main) { preferences.shuffleEnabled.collect(ShuffleCollector(this@PlaybackManager)) }
        scope.launch { preferences.crossfadeSeconds.collect(CrossfadeCollector(this@PlaybackManager)) }
        scope.launch { preferences.eqBands.collect(EqualizerCollector(this@PlaybackManager)) }
    }

    /** streamUrl when set, else the local file, else an evlerix://track URI the session resolves. */
    fun buildMediaItem(track: Track): MediaItem {
        val uri = track.streamUrl.ifEmpty {
            track.localUri ?: AudioStreamResolver.buildStreamUrl(
                track.artist, track.title, track.durationMs, track.sourceTrackId.ifEmpty { track.id }
            )
        }
        return MediaItem.Builder()
            .setMediaId(track.id)
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(track.title)
                    .setArtist(track.artist)
                    .setAlbumTitle(track.album)
                    .setArtworkUri(track.artworkUrl.takeIf { it.isNotEmpty() }?.let(Uri::parse))
                    .build()
            )
            .build()
    }

    /** Plays track within queue (the track alone when the queue does not hold it). */
    fun playTrack(track: Track, queue: List<Track> = emptyList()) {
        val finalQueue = if (queue.any { it.id == track.id }) queue else listOf(track)
        val targetIndex = finalQueue.indexOfFirst { it.id == track.id }
        val requestId = UUID.randomUUID().toString()
        currentRequestId = requestId
        _queue.value = finalQueue
        _currentIndex.value = targetIndex
        _playbackStatus.value = PlaybackStatus.BUFFERING
        _playbackErrorMessage.value = null
        retryCount = 0
        scope.launch { playTrack(track, requestId, this@PlaybackManager, finalQueue, targetIndex) }
    }

    fun resume() {
        controller?.play()
    }

    fun pause() {
        controller?.pause()
    }

    fun playNext() {
        controller?.seekToNextMediaItem()
    }

    fun playPrevious() {
        controller?.seekToPreviousMediaItem()
    }

    fun seekTo(ms: Long) {
        controller?.seekTo(ms)
    }

    fun skipToIndex(index: Int) {
        controller?.run {
            seekTo(index, 0L)
            play()
        }
    }

    fun addToQueue(track: Track) {
        _queue.value = _queue.value + track
        controller?.addMediaItem(buildMediaItem(track))
    }

    fun removeFromQueue(index: Int) {
        if (index !in _queue.value.indices) return
        _queue.value = _queue.value.filterIndexed { i, _ -> i != index }
        controller?.run {
            removeMediaItem(index)
            _currentIndex.value = currentMediaItemIndex
        }
    }

    fun moveQueueItem(from: Int, to: Int) {
        val q = _queue.value.toMutableList()
        if (from !in q.indices || to !in q.indices) return
        q.add(to, q.removeAt(from))
        _queue.value = q
        controller?.run {
            moveMediaItem(from, to)
            _currentIndex.value = currentMediaItemIndex
        }
    }

    /** Drops every track after the current one. */
    fun clearUpcoming() {
        val q = _queue.value
        val keep = _currentIndex.value + 1
        if (keep >= q.size) return
        _queue.value = q.take(keep)
        controller?.removeMediaItems(keep, q.size)
    }

    fun prefetchUpcomingTracks(upcoming: List<Track>) {
        prefetchJob?.cancel()
        prefetchJob = scope.launch { prefetchUpcoming(upcoming) }
    }

    suspend fun fetchAndAppendRecommendations(seed: Track) {
        val recs = repository.getRecommendationsForTrack(seed.artist, seed.title, seed.sourceTrackId.ifEmpty { seed.id })
        withContext(Dispatchers.Main) { appendNewRecommendations(this@PlaybackManager, recs) }
    }

    /** Band gains in dB go to the equalizer in the player's audio sink. */
    fun applyEqualizerBands(bands: FloatArray) {
        EqualizerAudioProcessor.getInstance().bands = bands
    }

    /** Brings back this user's last track, paused at its saved position, unless a session is active. */
    fun restoreLastSession() {
        scope.launch {
            if (hasActiveSession()) return@launch
            val key = repository.getUserStorageKey(preferences.currentUser.first())
            val trackId = preferences.getLastTrackId(key).first()
            if (trackId.isEmpty()) return@launch
            val positionMs = preferences.getLastPositionMs(key).first()
            val track = repository.getSongById(trackId) ?: return@launch
            withContext(Dispatchers.Main) { restoreSessionIfIdle(track, positionMs) }
        }
    }

    fun restoreSessionTrack(track: Track, positionMs: Long) {
        _queue.value = listOf(track)
        _currentIndex.value = 0
        _currentTrack.value = track
        controller?.run {
            setMediaItem(buildMediaItem(track), positionMs)
            prepare()
        }
    }
}
