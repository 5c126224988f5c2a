/*
 * Robolectric Compose tests that launch MainActivity either signed out or as a guest. AppHost
 * prepares the stub backend and the playback service before each test and releases them
 * afterwards. The tests cover the welcome dialog over home, guest entry, the mini player's
 * play/pause, each player tab, the queue's play button and back navigation from an artist screen.
 * await polls for up to 100 rounds, each advancing the main looper 200 ms and idling Compose. It
 * fails with the text if that text never reaches the wanted presence.
 */
package com.evlerix.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.evlerix.app.auth.GoogleAuthManager
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as MainActivity starts it, against the stub servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = UserPreferences(app)

    private fun launch(asGuest: Boolean): MainActivity {
        AppHost.prepare()
        // Guest mode is stored before the activity is built, so the app starts past the welcome
        // dialog. Otherwise the session is cleared and the dialog shows.
        runBlocking { if (asGuest) GoogleAuthManager(app, prefs).signInAsGuest() else prefs.clearUserSession() }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After fun end() = AppHost.release()

    private fun shown(text: String, desc: Boolean = false) =
        (if (desc) rule.onAllNodesWithContentDescription(text) else rule.onAllNodesWithText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String, desc: Boolean = false, present: Boolean = true) {
        repeat(100) { AppHost.settle(200); rule.waitForIdle(); if (shown(text, desc) == present) return }
        throw AssertionError("\"$text\" ${if (present) "never showed" else "never went"}")
    }

    /**
     * Opens the first trending entry and waits for the player's Cerrar control, which later steps
     * use to close or leave the player.
     */
    private fun playTrending() {
        await("Tendencias"); rule.onNodeWithText("Tendencias").performClick()
        await("Cerrar", desc = true)
    }

    @Test
    fun launchShowsHomeUnderTheWelcomeDialogWhileSignedOut() {
        launch(asGuest = false)
        await("Continuar como invitado")
        // Home's "Vibra Conmigo" text is in the tree while the dialog is showing.
        assertTrue(shown("Vibra Conmigo"))
    }

    @Test
    fun guestEntryGetsPastTheWelcomeDialog() {
        launch(asGuest = false)
        await("Continuar como invitado"); rule.onNodeWithText("Continuar como invitado").performClick()
        await("Continuar como invitado", present = false)
        // Tapping guest entry leaves a stored current user marked as guest.
        assertTrue(runBlocking { prefs.currentUser.first()!!.isGuest })
    }

    @Test
    fun miniPlayerShowsThePlayedTrackAndTogglesPlayPause() {
        val vm = ViewModelProvider(launch(asGuest = true))[MainViewModel::class.java]
        playTrending()
        rule.onNodeWithContentDescription("Cerrar").performClick()
        // Once Cerrar is gone, the full player has closed and the mini player is what remains.
        await("Cerrar", desc = true, present = false)
        // Home's continue-listening card has the same buttons above; the mini player's come last.
        await("Pausar", desc = true); rule.onAllNodesWithContentDescription("Pausar").onLast().performClick()
        // After the pause, no Pausar control is left anywhere, and the played track's cleanTitle
        // is still on screen.
        await("Pausar", desc = true, present = false)
        assertTrue(shown(vm.currentTrack.value!!.cleanTitle))
        rule.onAllNodesWithContentDescription("Reproducir").onLast().performClick()
        // Reproducir on the mini player resumes playback, so Pausar shows again.
        await("Pausar", desc = true)
    }

    @Test
    fun eachPlayerTabOpens() {
        launch(asGuest = true)
        playTrending()
        rule.onNodeWithText("Letras").performClick(); await("Karaoke", desc = true)
        rule.onNodeWithText("Ecualizador").performClick(); await("Ecualizador XEQ 21 Bandas")
        // A band's slider stands the height of its column, not the column's width.
        val band = rule.onAllNodes(SemanticsMatcher("band") { it.config.getOrNull(ProgressBarRangeInfo)?.range == -12f..12f }).onFirst().getBoundsInRoot()
        assertTrue(band.height > band.width * 2)
        rule.onNodeWithText("Cola").performClick(); await("Cola de reproducción")
        rule.onNodeWithText("Reproductor").performClick(); await("Cerrar", desc = true)
    }

    @Test
    fun theQueueTabsPlayButtonShowsThePause() {
        launch(asGuest = true)
        playTrending()
        rule.onNodeWithText("Cola").performClick(); await("Cola de reproducción")
        // The last Pausar in the tree is the queue tab's button. Once it is clicked, no Pausar
        // remains.
        await("Pausar", desc = true); rule.onAllNodesWithContentDescription("Pausar").onLast().performClick()
        await("Pausar", desc = true, present = false)
    }

    @Test
    fun backFromADetailScreenReturnsToItsList() {
        val activity = launch(asGuest = true)
        await("Biblioteca"); rule.onNodeWithText("Biblioteca").performClick()
        await("Artistas"); rule.onNodeWithText("Artistas").performClick()
        await("Vela Norte"); rule.onAllNodesWithText("Vela Norte").onFirst().performClick()
        // Artistas disappearing means the artist's detail screen has replaced the list.
        await("Artistas", present = false)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back from the dispatcher returns to the list with the same artist in it.
        await("Artistas")
        assertTrue(shown("Vela Norte"))
    }
}
