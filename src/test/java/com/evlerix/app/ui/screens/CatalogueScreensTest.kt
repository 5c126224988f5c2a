/*
 * Uses the catalogue screens by tapping through MainActivity, launched by AppScreens, and checks
 * the MainViewModel's flows and the saved preferences that the taps change. Every test calls
 * launch() first, and close() runs after each test.
 */
package com.evlerix.app.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evlerix.app.data.model.Track
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home, Explore, Search, Artists and Albums, used through MainActivity against the stub servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class CatalogueScreensTest {
    @get:Rule val rule = appComposeRule()
    /**
     * A new AppScreens for each test instance gives every test its own account and a fresh
     * database.
     */
    private val s = AppScreens(rule)

    @After fun close() = s.close()

    @Test
    fun homeLoopDailyMixAndHidingRecommendations() {
        s.launch()
        s.tap("En bucle")
        // The loop row switches to repeat all (2), over the repeat one that launch() sets.
        assertEquals(2, s.vm.repeatMode.value)
        // Recommendations may be appended after the looped list.
        assertEquals(s.vm.trendingTracks.value.map { it.id }, s.vm.queue.value.take(s.vm.trendingTracks.value.size).map { it.id })
        s.back()
        // The pop mix is 25 of history, recommendations and trending, shuffled.
        val pool = (s.vm.historyTracks.value + s.vm.recommendations.value + s.vm.trendingTracks.value).map { it.id }.toSet()
        s.scrollTo("Mix Pop & Urbano")
        s.tap("Mix Pop & Urbano")
        // Only the first min(pool size, 25) entries are checked: with a 40-id pool, 25 are
        // checked, and recommendations may follow them.
        assertTrue(s.vm.queue.value.take(pool.size.coerceAtMost(25)).all { it.id in pool })
        s.back()
        s.scrollTo("Recomendaciones para ti")
        // rowButton only matches buttons inside a scrollable list, which is where the hide button
        // sits beside the section title.
        s.rowButton("Ocultar recomendaciones").performClick()
        s.settle()
        assertTrue(runBlocking { s.prefs.hideRecommendations.first() })
        // Once hidden, the section title no longer appears anywhere.
        rule.onAllNodes(hasText("Recomendaciones para ti")).assertCountEquals(0)
    }

    @Test
    fun exploreTrendingPlaysAndGenreOpensItsSearch() {
        s.launch()
        s.tap("Explorar")
        // Tapping a trending row starts playback of that track.
        s.tap("Copper Roads")
        assertEquals("Copper Roads", s.vm.currentTrack.value?.title)
        s.back()
        s.tap("Electrónica & Club")
        // The genre card runs its own fixed query, not its label.
        assertEquals("Electronic dance", s.vm.searchQuery.value)
        s.node("Glass Circuit").assertExists()
    }

    @Test
    fun searchPlaysQueuesLikesRemembersAndFiltersBySource() {
        s.launch()
        s.tap("Buscar")
        // The search field is the only node with a set-text action.
        rule.onNode(hasSetTextAction()).performTextInput("vela")
        s.settle(3000)
        s.tap("Faro Encendido")
        assertEquals("Faro Encendido", s.vm.currentTrack.value?.title)
        // All three results become the head of the queue, in result order.
        assertEquals(s.vm.filteredSearchResults.value.map { it.id }, s.vm.queue.value.take(3).map { it.id })
        s.back()
        // The row's queue and like buttons: the third result is Arena y Luz.
        val arena = s.vm.filteredSearchResults.value.indexOfFirst { it.title == "Arena y Luz" }
        s.rowButton("Agregar a la cola", arena).performClick()
        s.rowButton("Me gusta", arena).performClick()
        s.settle()
        // The added track goes after the three results that are already queued.
        assertTrue(s.vm.queue.value.drop(3).any { it.title == "Arena y Luz" })
        assertEquals(listOf("Arena y Luz"), s.vm.favoriteTracks.value.map { it.title })
        s.tap("Archivos Locales")
        // No local file matches "vela", so the local filter shows the empty message.
        s.node("Sin resultados", substring = true).assertExists()
        s.tap("Todas")
        rule.onNode(hasContentDescription("Borrar búsqueda")).performClick()
        s.settle()
        // After the query is cleared, "vela" appears as a recent search, and tapping it runs the
        // search again.
        s.tap("vela")
        assertEquals("vela", s.vm.searchQuery.value)
    }

    @Test
    fun artistPageFromTheListPlaysAllItsTracks() {
        s.launch()
        // A history entry with a joint credit feeds the artist list.
        runBlocking { s.vm.repository.recordHistory(Track("duet1", "Dueto", "Dulce Ámbar feat. The Tin Lanterns")) }
        s.tap("Biblioteca")
        s.tap("Artistas")
        // A joint credit lists each artist under their own name.
        s.waitFor("The Tin Lanterns")
        // No artist name keeps the ". " left from "feat.".
        rule.onAllNodes(hasText(". The Tin Lanterns")).assertCountEquals(0)
        s.tap("Kiro Amsel")
        s.settle(3000)
        s.rowButton("Reproducir todo").performClick()
        s.settle()
        assertEquals("Kiro Amsel", s.vm.currentTrack.value?.artist)
        // Playing all starts at the head of the queue.
        assertEquals(s.vm.queue.value.first().id, s.vm.currentTrack.value?.id)
    }

    @Test
    fun albumFromTheListShowsItsTracksAndPlaysThem() {
        s.launch()
        s.tap("Biblioteca")
        s.tap("Álbumes")
        s.tap("Pulse Atlas")
        s.settle(3000)
        s.node("Glass Circuit").assertExists()
        s.tap("Play")
        // Compared as a set: the test checks which three tracks lead the queue, not their order.
        assertEquals(setOf("Low Orbit", "Neon Tide", "Glass Circuit"), s.vm.queue.value.take(3).map { it.title }.toSet())
    }
}
