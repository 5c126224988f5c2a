package com.evlerix.app.playback

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evlerix.app.data.local.EvlerixDatabase
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.remote.EvlerixApiService
import com.evlerix.app.data.repository.MusicRepository
import com.evlerix.app.data.source.SourceManager
import com.evlerix.app.ui.MainViewModel
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * With the paced AudioTrack, playback positions grow with the clock instead of jumping to the end
 * of each written buffer, so seeks and near-end checks behave like a device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlaybackManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = UserPreferences(app)
    /**
     * Main-thread queries are allowed because the assertions read the repository with runBlocking
     * on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, EvlerixDatabase::class.java).allowMainThreadQueries().build()
    private val repo = MusicRepository(db.dao(), EvlerixApiService(prefs), prefs, SourceManager(app, prefs), app)
    /**
     * This is a var because tearDownPlayer destroys the service and starts a new one to mimic an
     * app restart.
     */
    private var service = startService()
    private val managers = mutableListOf<PlaybackManager>()

    /** The host's part: the session service bound for the MediaController. */
    private fun startService(): ServiceController<PlaybackService> =
        Robolectric.buildService(PlaybackService::class.java).create().also {
            // bindService to PlaybackService then returns the service's own session binder, as the
            // system would, so a MediaController can connect.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java), it.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        }

    private fun manager(): PlaybackManager = PlaybackManager(app, repo, prefs).also {
        managers += it
        // The controller connects asynchronously, and the tests dereference it with !!, so it must
        // be non-null before manager() returns.
        waitFor { it.controller != null }
    }

    private fun catalogue(): List<Track> = runBlocking {
        // Search results come from the local backend. Repeat off and shuffle off keep the queue
        // order predictable.
        prefs.setBackendUrl("http://127.0.0.1:8787")
        prefs.setRepeatMode(0)
        prefs.setShuffleEnabled(false)
        // No saved session from an earlier test is restored over the tracks played here.
        prefs.savePlaybackSession(repo.getUserStorageKey(prefs.currentUser.first()), "", 0L)
        repo.search("vela")
    }

    @After
    fun tearDown() {
        // Managers built inside a test are released here too, before the service and the database
        // that they use are shut down.
        managers.forEach { it.scope.cancel(); it.controller?.release() }
        service.destroy()
        db.close()
    }

    /** Runs the main looper (and the clock the player's threads use) until cond holds. */
    private fun waitFor(cond: () -> Boolean) {
        // The wait is bounded by 30 s of wall time. Each round idles the main looper for 10 ms of
        // its clock and sleeps 10 ms of real time.
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun ids(pm: PlaybackManager) = pm.queue.value.map { it.id }
    /**
     * Reads the controller's own playlist, so it can be compared with the manager's queue.
     */
    private fun playerIds(pm: PlaybackManager) = pm.controller!!.let { c -> (0 until c.mediaItemCount).map { c.getMediaItemAt(it).mediaId } }

    @Test
    fun aQueuePlaysMovesSeeksAndIsRecordedInHistory() {
        val tracks = catalogue()
        val pm = manager()
        // Passing the whole result list with tracks[1] puts every result in the queue, with index
        // 1 current.
        pm.playTrack(tracks[1], tracks)
        waitFor { pm.playbackStatus.value == PlaybackStatus.PLAYING }
        assertEquals(tracks[1], pm.currentTrack.value)
        assertEquals(1, pm.currentIndex.value)
        pm.playNext()
        waitFor { pm.currentIndex.value == 2 }
        assertEquals(tracks[2].id, pm.currentTrack.value?.id)
        pm.playPrevious()
        waitFor { pm.currentIndex.value == 1 }
        pm.seekTo(3000)
        waitFor { pm.controller!!.currentPosition >= 3000 }
        pm.pause()
        waitFor { pm.playbackStatus.value == PlaybackStatus.PAUSED }
        // The track skipped within 400 ms is not recorded.
        waitFor { runBlocking { repo.getRecentHistory().first() }.firstOrNull()?.id == tracks[1].id }
        assertFalse(runBlocking { repo.getRecentHistory().first() }.any { it.id == tracks[2].id })
    }

    @Test
    fun repeatOneReplaysTheTrackAndRepeatAllWrapsToTheStartFromATrackQueuedTwice() {
        val tracks = catalogue()
        // The mode is set before the manager exists, so the controller has to take it from the
        // saved preference.
        runBlocking { prefs.setRepeatMode(1) }
        val pm = manager()
        waitFor { pm.controller!!.repeatMode == 1 }
        pm.playTrack(tracks[1], tracks)
        waitFor { pm.playbackStatus.value == PlaybackStatus.PLAYING }
        // Seeks near the end: with repeat one, passing the end brings the position back under 4000
        // ms while the index stays at 1.
        pm.seekTo(4500)
        waitFor { pm.controller!!.currentPosition < 4000 }
        assertEquals(1, pm.currentIndex.value)

        // Near the end of the queue recommendations fill it up with the rest of the catalogue.
        waitFor { pm.queue.value.size > tracks.size }
        // A change made while the manager is running must also reach the controller.
        runBlocking { prefs.setRepeatMode(2) }
        waitFor { pm.controller!!.repeatMode == 2 }
        // The first track queued again: wrapping from its copy to the start is no media item transition.
        pm.addToQueue(tracks[0])
        pm.skipToIndex(pm.queue.value.lastIndex)
        waitFor { pm.currentIndex.value == pm.queue.value.lastIndex && pm.playbackStatus.value == PlaybackStatus.PLAYING }
        pm.seekTo(4500)
        // Reaching index 0 shows that the manager followed the wrap even though the media id did
        // not change.
        waitFor { pm.currentIndex.value == 0 }
        assertEquals(pm.queue.value[0], pm.currentTrack.value)
    }

    @Test
    fun shuffleReachesThePlayerAndQueueEditsKeepBothQueuesEqual() {
        val tracks = catalogue()
        val pm = manager()
        pm.playTrack(tracks[1], tracks)
        // Waits until recommendations have lengthened the queue, so that index 3 exists for the
        // move below.
        waitFor { pm.queue.value.size > tracks.size && pm.playbackStatus.value == PlaybackStatus.PLAYING }
        runBlocking { prefs.setShuffleEnabled(true) }
        waitFor { pm.shuffle.value && pm.controller!!.shuffleModeEnabled }

        pm.addToQueue(tracks[2])
        // None of these edits is followed by waitFor: the queue and the controller's items must
        // already match when each call returns.
        assertEquals(tracks[2].id, ids(pm).last())
        assertEquals(ids(pm), playerIds(pm))
        val moved = ids(pm)[3]
        // Moves index 3 to index 1. The id read before the move must end up at index 1.
        pm.moveQueueItem(3, 1)
        assertEquals(moved, ids(pm)[1])
        assertEquals(ids(pm), playerIds(pm))
        val size = pm.queue.value.size
        pm.removeFromQueue(1)
        assertEquals(size - 1, pm.queue.value.size)
        assertEquals(ids(pm), playerIds(pm))
        // Removing an item before the playing one must leave currentIndex pointing at that same
        // track.
        assertEquals(pm.currentTrack.value?.id, ids(pm)[pm.currentIndex.value])
        pm.clearUpcoming()
        // Only the tracks up to the current one remain: with the current index at 1, two items are
        // left.
        assertEquals(pm.currentIndex.value + 1, pm.queue.value.size)
        assertEquals(ids(pm), playerIds(pm))
    }

    @Test
    fun aFailingStreamIsResolvedAgainAndAfterTwoRetriesTheStateIsAnError() {
        val tracks = catalogue()
        val pm = manager()
        // A stream URL that fails to load. The manager is expected to resolve the track again by
        // its id.
        val gone = "https://rr1---sn-stub.googlevideo.com/videoplayback?id=gone"
        pm.playTrack(tracks[0].copy(streamUrl = gone))
        waitFor { pm.playbackStatus.value == PlaybackStatus.PLAYING }
        // The resolved URL carries the track's id, and the queue entry is replaced with the
        // resolved track too.
        assertTrue(pm.currentTrack.value!!.streamUrl.contains("id=${tracks[0].id}"))
        assertEquals(pm.currentTrack.value, pm.queue.value[0])

        // No stream anywhere: the first failure stays silent, the second one shows the error.
        pm.playTrack(Track(id = "stubNone001", title = "Nada", artist = "Nadie", streamUrl = gone))
        // After one failed resolve attempt, the error message must still be null.
        waitFor { pm.retryCount == 1 }
        assertNull(pm.playbackErrorMessage.value)
        // Resuming triggers the second attempt. Its failure sets ERROR and the user-facing
        // message.
        pm.resume()
        waitFor { pm.playbackStatus.value == PlaybackStatus.ERROR }
        assertEquals("No se pudo cargar la canción. Verifica tu conexión a internet.", pm.playbackErrorMessage.value)
    }

    @Test
    fun restoringTheLastSessionBringsTheTrackBackPausedAtItsPosition() {
        val tracks = catalogue()
        val first = manager()
        // The session is saved under the current user's storage key.
        val key = runBlocking { repo.getUserStorageKey(prefs.currentUser.first()) }
        first.playTrack(tracks[1], tracks)
        // Waits until the manager has saved the playing track's id.
        waitFor { runBlocking { prefs.getLastTrackId(key).first() } == tracks[1].id }
        first.seekTo(3000)
        first.pause()
        // Pausing after the seek saves the position, so the saved value reaches at least 3000 ms.
        waitFor { runBlocking { prefs.getLastPositionMs(key).first() } >= 3000 }
        val savedMs = runBlocking { prefs.getLastPositionMs(key).first() }

        // The app starts again: a new session and a new manager.
        tearDownPlayer(first)
        val pm = manager()
        // The view model is needed for the progress fraction checked below.
        val vm = MainViewModel(repo, pm, prefs)
        waitFor { pm.currentTrack.value != null && pm.controller!!.playbackState == Player.STATE_READY }
        assertEquals(tracks[1].id, pm.currentTrack.value?.id)
        // The restored player must sit exactly at the saved position, not merely near it.
        assertEquals(savedMs, pm.controller!!.currentPosition)
        assertFalse(pm.controller!!.isPlaying)
        assertEquals(PlaybackStatus.PAUSED, pm.playbackStatus.value)
        // The seek bar and the time label show the restored position before play is pressed.
        waitFor { vm.progressFraction.floatValue > 0f }
        // The fraction is the restored position over the duration: for example, 3000 ms of 5000 ms
        // gives 0.6.
        assertEquals(savedMs.toFloat() / pm.controller!!.duration, vm.progressFraction.floatValue, 0.001f)
    }

    /**
     * Mimics an app restart. Removing the manager from managers keeps tearDown from releasing it
     * again, and a fresh service is bound for the next manager.
     */
    private fun tearDownPlayer(pm: PlaybackManager) {
        pm.scope.cancel()
        pm.controller?.release()
        managers -= pm
        service.destroy()
        service = startService()
    }
}
