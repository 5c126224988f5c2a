/*
 * Builds MusicRepository as the app does, with an in-memory Room database, the API service,
 * UserPreferences and SourceManager, all against the stub servers. It checks search, trending,
 * stream resolution, a local MediaStore scan, lyrics, artist profiles, recommendations, the
 * library tables, sync and JSON export/import. @Before fixes the backend URL, enables and orders
 * the four sources and clears the session, so every test starts signed out. brisa and faro are two
 * tracks from the stub catalogue. library() takes a snapshot of favourites, playlists with their
 * track ids, and history, as one list for equality checks.
 */
package com.evlerix.app.data.repository

import android.content.Context
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import androidx.core.content.contentValuesOf
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evlerix.app.data.local.EvlerixDatabase
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.LyricLine
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.data.remote.EvlerixApiService
import com.evlerix.app.data.source.PlaybackMode
import com.evlerix.app.data.source.SourceManager
import java.io.InputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer built as the app builds it, against the stub servers (stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
class MusicRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = UserPreferences(ctx)
    /**
     * This lets DAO calls run on the test thread inside runBlocking.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, EvlerixDatabase::class.java).allowMainThreadQueries().build()
    private val sources = SourceManager(ctx, prefs)
    private val repo = MusicRepository(db.dao(), EvlerixApiService(prefs), prefs, sources, ctx)
    private val brisa = Track("stubVela001", "Brisa de Sal", "Vela Norte", sourceId = "itunes", sourceTrackId = "stubVela001")
    private val faro = Track("stubVela002", "Faro Encendido", "Vela Norte", sourceId = "itunes", sourceTrackId = "stubVela002")

    @Before fun settings() = runBlocking {
        prefs.setBackendUrl("http://127.0.0.1:8787")
        prefs.setEnabledSources(setOf("local", "itunes", "piped", "backend"))
        prefs.setSourcesOrder(listOf("local", "itunes", "piped", "backend"))
        prefs.clearUserSession()
    }

    @After fun close() = db.close()

    private fun assertWav(input: InputStream) = input.use {
        // ISO-8859-1 maps each byte to one char, so the string is 12 chars long. It must start
        // with RIFF and end with WAVE at bytes 8 to 11, and the assertion message is the header
        // itself.
        val head = String(it.readNBytes(12), Charsets.ISO_8859_1)
        assertTrue(head, head.startsWith("RIFF") && head.endsWith("WAVE"))
    }

    private suspend fun library() = listOf(
        repo.getFavorites().first().map { it.id },
        repo.getPlaylists().first().map { it.title to repo.getSongsForPlaylist(it.id).first().map { t -> t.id } },
        repo.getRecentHistory().first().map { it.id },
    )

    @Test
    fun searchGivesTheCatalogueMatchesFromEverySourceAndNothingForNoMatch() = runBlocking {
        // The titles are compared as sets, so the order and the number of sources returning each
        // title do not matter.
        assertEquals(setOf("Brisa de Sal", "Faro Encendido", "Arena y Luz"), repo.search("vela norte").map { it.title }.toSet())
        // Federated search returns results tagged itunes, piped and backend.
        assertEquals(setOf("itunes", "piped", "backend"), sources.searchFederated("vela norte").map { it.sourceId }.toSet())
        // A query with no catalogue match gives an empty list, not an error.
        assertTrue(repo.search("xylophone quartz").isEmpty())
    }

    @Test
    fun trendingIsTheChart() = runBlocking {
        assertEquals(listOf("Brisa de Sal", "Copper Roads", "Low Orbit"), repo.getTrending().take(3).map { it.title })
    }

    @Test
    fun streamsOfEachOnlineSourceAreAudio() = runBlocking {
        val found = sources.searchFederated("tin lanterns")
        listOf("itunes", "piped", "backend").forEachIndexed { i, source ->
            val url = repo.resolveStream(found.filter { it.sourceId == source }[i]).streamUrl!!
            assertWav(OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.byteStream())
        }
    }

    @Test
    fun localScanFindsTheMediaStoreFileAndPlaysIt() = runBlocking {
        val file = ctx.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, contentValuesOf(Media.DISPLAY_NAME to "demo.wav",
            Media.TITLE to "Demo", Media.ARTIST to "Me", Media.DURATION to 5000L, Media.IS_MUSIC to 1))!!
        // Only the 12-byte header is written, which is enough for assertWav once the local URI is
        // resolved.
        ctx.contentResolver.openOutputStream(file)!!.use { it.write("RIFF\u0000\u0000\u0000\u0000WAVE".toByteArray()) }
        // single() fails unless the scan finds exactly this one file.
        val track = repo.scanLocalTracks().single()
        assertEquals(listOf("local", "Demo", file.toString()), listOf(track.sourceId, track.title, track.localUri))
        val result = repo.resolveStream(track)
        assertEquals(PlaybackMode.LOCAL_FILE, result.playbackMode)
        assertWav(ctx.contentResolver.openInputStream(Uri.parse(result.streamUrl))!!)
    }

    @Test
    fun lyricsAreSyncedOrPlainAndStayPlainFromTheCache() = runBlocking {
        val synced = repo.getLyrics("Brisa de Sal", "Vela Norte", 24000)
        assertTrue(synced.isSynced)
        // Synced lyrics carry a time for each line, and here the first line is at 1000.
        assertEquals(LyricLine(1000, "Brisa de sal en la ventana"), synced.lines.first())
        // The second round is served from the cache and must still come back plain.
        repeat(2) {
            val plain = repo.getLyrics("Luna de Papel", "Dulce Ámbar", 26500)
            assertFalse(plain.isSynced)
            assertTrue(plain.lines.size > 1)
        }
        // Names in another script, of equal length, keep a cache file each.
        assertEquals("Θάλασσα βαθιά και γαλάζια", repo.getLyrics("Θάλασσα", "Νεφέλη", 22000).lines.first().text)
        assertEquals("Ουρανός γεμάτος αστέρια", repo.getLyrics("Ουρανός", "Νεφέλη", 24000).lines.first().text)
    }

    @Test
    fun artistProfileHasTheArtistsTracksAndSimilarArtists() = runBlocking {
        // getArtistProfile returns a pair: the artist and its tracks.
        val (artist, tracks) = repo.getArtistProfile("Kiro Amsel")
        assertEquals(setOf("Low Orbit", "Neon Tide", "Glass Circuit"), tracks.map { it.title }.toSet())
        assertEquals(tracks, artist.topTracks)
        // The similar artists are never the artist itself.
        assertTrue(artist.similarArtists.isNotEmpty() && artist.similarArtists.none { it.name == "Kiro Amsel" })
    }

    @Test
    fun recommendationsFollowTheTrackFoundByTitle() = runBlocking {
        val recs = repo.getRecommendationsForTrack("Vela Norte", "Brisa de Sal")
        // Recommendations for Brisa de Sal put Faro Encendido first and never include the track
        // itself.
        assertEquals("Faro Encendido", recs.first().title)
        assertTrue(recs.none { it.id == brisa.id })
        repo.recordHistory(brisa)
        // Once Brisa is in the history, general recommendations are non-empty and do not include
        // its title.
        assertTrue(repo.getRecommendations().let { it.isNotEmpty() && it.none { t -> t.title == brisa.title } })
    }

    @Test
    fun favouritesPlaylistsAndHistory() = runBlocking {
        // Toggling brisa twice removes it again, so only faro stays a favourite.
        repo.toggleFavorite(brisa); repo.toggleFavorite(faro); repo.toggleFavorite(brisa)
        val road = repo.createPlaylist("Road")
        repo.addTrackToPlaylist(road, faro); repo.addTrackToPlaylist(road, brisa)
        // The history brisa, faro, brisa reads back as [brisa, faro]: most recent first, with
        // brisa listed once.
        repo.recordHistory(brisa); repo.recordHistory(faro); repo.recordHistory(brisa)
        assertEquals(listOf(listOf(faro.id), listOf("Road" to listOf(faro.id, brisa.id)), listOf(brisa.id, faro.id)), library())
        assertEquals("[Catálogo Online]", repo.getFavorites().first().single().badgeText)
    }

    @Test
    fun syncPushThenRestoreGivesTheSameLibrary() = runBlocking {
        repo.toggleFavorite(brisa); repo.toggleFavorite(faro)
        repo.addTrackToPlaylist(repo.createPlaylist("Road"), faro)
        repo.recordHistory(faro); repo.recordHistory(brisa)
        val before = library()
        val user = UserProfile("u-data", "data-test@mail.example", "Data", "")
        prefs.saveUserSession(user)
        assertTrue(repo.syncUserData())
        // Room and the local sync files are wiped, so syncOnLogin can only restore from what
        // syncUserData pushed.
        repo.clearLocalRoomData()
        ctx.filesDir.listFiles { f -> f.name.startsWith("user_sync") }!!.forEach { it.delete() } // only the server's copy is left
        repo.syncOnLogin(user)
        assertEquals(before, library())
    }

    @Test
    fun exportThenImportGivesTheSameLibrary() = runBlocking {
        repo.toggleFavorite(brisa); repo.toggleFavorite(faro)
        repo.addTrackToPlaylist(repo.createPlaylist("Mix"), brisa)
        val before = library()
        val json = repo.exportLibraryJson()
        repo.clearLocalRoomData()
        assertTrue(repo.importLibraryJson(json))
        // Only the first two parts, favourites and playlists, are compared; history is not.
        assertEquals(before.take(2), library().take(2))
    }
}
