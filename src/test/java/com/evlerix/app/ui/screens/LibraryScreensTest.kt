/*
 * Uses favourites, playlists and device tracks through MainActivity, launched by AppScreens. Each
 * action is checked through the MainViewModel's flows or through the playlist's songs in the
 * database.
 */
package com.evlerix.app.ui.screens

import android.Manifest
import android.provider.MediaStore.Audio.Media
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.contentValuesOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Favourites, playlists and local tracks, used through MainActivity against the stub servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class LibraryScreensTest {
    @get:Rule val rule = appComposeRule()
    private val s = AppScreens(rule)

    @After fun close() = s.close()

    /**
     * Opens Search and types the query, then gives the results three seconds of looper time to
     * load.
     */
    private fun search(query: String) {
        s.tap("Buscar")
        rule.onNode(hasSetTextAction()).performTextInput(query)
        s.settle(3000)
    }

    @Test
    fun favouriteFromSearchShowsInFavouritesAndPlaysFromThere() {
        s.launch()
        search("tin lanterns")
        // Likes the first result row.
        s.rowButton("Me gusta").performClick()
        s.settle()
        val liked = s.vm.filteredSearchResults.value[0].id
        s.tap("Biblioteca")
        s.tap("Canciones favoritas")
        s.tap("Reproducir")
        // Playing from favourites queues the liked track first.
        assertEquals(liked, s.vm.queue.value.first().id)
        s.back()
        // On the favourites screen, the first row's like button removes the only favourite.
        s.rowButton("Me gusta").performClick()
        s.settle()
        s.node("Aún no tienes canciones favoritas", substring = true).assertExists()
    }

    @Test
    fun playlistCreatedOnHomeGetsASearchResultByLongPressAndPlaysIt() {
        s.launch()
        s.tap("+ Crear playlist")
        rule.onNode(hasSetTextAction()).performTextInput("Ruta")
        s.tap("Crear")
        search("vela norte")
        // A long press on a result opens the choice of playlists.
        rule.onAllNodes(hasText("Faro Encendido")).onFirst().performTouchInput { longClick() }
        s.settle()
        s.tap("Ruta")
        // single() also checks that exactly one playlist was created.
        val playlist = s.vm.playlists.value.single()
        assertEquals(listOf("Faro Encendido"), runBlocking { s.vm.getSongsForPlaylist(playlist.id).first() }.map { it.title })
        s.tap("Biblioteca")
        s.tap("Playlists")
        s.tap("Ruta")
        s.waitFor("Faro Encendido")
        s.tap("Faro Encendido")
        assertEquals("Faro Encendido", s.vm.currentTrack.value?.title)
    }

    @Test
    fun localTracksAreScannedWithThePermissionAndPlay() {
        val app = s.app
        // The entry is inserted into MediaStore before launch, so the app's scan can find it.
        val file = app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, contentValuesOf(Media.DISPLAY_NAME to "demo.wav",
            Media.TITLE to "Demo Local", Media.ARTIST to "Yo", Media.DURATION to 5000L, Media.IS_MUSIC to 1))!!
        // Gives the inserted entry some file content.
        app.contentResolver.openOutputStream(file)!!.use { it.write("RIFF\u0000\u0000\u0000\u0000WAVE".toByteArray()) }
        // The audio permission is granted before launch so the scan is allowed to run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        s.launch()
        s.tap("Biblioteca")
        s.tap("En el dispositivo")
        s.tap("Demo Local")
        // The playing track's local URI is the content URI that was inserted.
        assertEquals(file.toString(), s.vm.currentTrack.value?.localUri)
    }
}
