/*
 * Robolectric UI tests that drive MainActivity through the Compose test rule. They cover the
 * picker's typed address, the Google sign-in result, the profile in Settings, sync against the
 * stub backend and separate libraries per account. Each test starts the app through launch, and
 * end releases what AppHost set up. The app works on the main looper and on IO threads, so every
 * wait goes through until. until advances the looper, idles Compose and polls a condition, and
 * fails after 100 rounds.
 */
package com.evlerix.app

import android.accounts.Account
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Sign-in, the account profile dialog and the per-user library, through MainActivity against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AccountTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: MainActivity
    /**
     * ViewModelProvider on the activity returns the instance held in the activity's store, so
     * reads here see the state the screens use.
     */
    private val vm get() = ViewModelProvider(activity)[MainViewModel::class.java]
    // The stub backend keeps what it is sent for the whole run; each test signs in new addresses.
    private val run = System.nanoTime()
    /**
     * JUnit creates a new instance for each test, so run, and with it both addresses, differ from
     * one test to the next.
     */
    private val ana = "ana.$run@prueba.example"
    private val bruno = "bruno.$run@prueba.example"

    /**
     * Prepares the backend URL and binds the playback service before the activity exists. It also
     * clears any stored session, so the app starts signed out with the welcome dialog.
     */
    private fun launch() {
        AppHost.prepare()
        runBlocking { UserPreferences(app).clearUserSession() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Releases the process-held playback manager, the database and the service, so the next test's
     * MainActivity builds fresh ones.
     */
    @After fun end() = AppHost.release()

    /**
     * fetchSemanticsNodes does not assert, so zero matches give false instead of throwing.
     */
    private fun shown(text: String, desc: Boolean = false) =
        (if (desc) rule.onAllNodesWithContentDescription(text) else rule.onAllNodesWithText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun until(what: String, cond: () -> Boolean) {
        // Each round runs settle(200): two 100 ms looper steps with a 20 ms real sleep each. At
        // most 100 rounds gives 20 s of looper time and about 4 s of real sleep before the test
        // fails.
        repeat(100) { AppHost.settle(200); rule.waitForIdle(); if (cond()) return }
        throw AssertionError("$what never happened")
    }

    /**
     * With present = false, this waits for the text to disappear rather than appear.
     */
    private fun await(text: String, desc: Boolean = false, present: Boolean = true) = until("\"$text\" ${if (present) "showing" else "going"}") { shown(text, desc) == present }

    private fun click(text: String, desc: Boolean = false) {
        // It waits first, then clicks the first match, since several nodes can share the same
        // text.
        await(text, desc)
        (if (desc) rule.onAllNodesWithContentDescription(text) else rule.onAllNodesWithText(text)).onFirst().performClick()
    }

    /** The picker is open (no device accounts here, so it starts on the typed entry). */
    private fun typeAccount(email: String, name: String) {
        await("Correo de Google")
        rule.onNodeWithText("Correo de Google").performTextInput(email)
        rule.onNodeWithText("Nombre (opcional)").performTextInput(name)
        click("Continuar")
        // The wait needs both conditions: the view model reports this address as the current user,
        // and no Continuar button is left on screen.
        until("signing in $email") { vm.currentUser.value?.email == email && !shown("Continuar") }
    }

    /**
     * These are favourite ids in the view model's order, so a list comparison also checks the
     * order.
     */
    private fun favourites() = vm.favoriteTracks.value.map { it.id }

    /** Launches, signs Ana in through the picker and favourites the first trending track. */
    private fun anaFavouritesATrendingTrack(): Track {
        launch()
        click("Elegir una cuenta"); typeAccount(ana, "Ana Prueba")
        // The trending list loads asynchronously, so the test waits for it before taking the first
        // track.
        until("trending") { vm.trendingTracks.value.isNotEmpty() }
        val track = vm.trendingTracks.value.first()
        // The favourite is toggled on the view model directly, not through the UI.
        vm.toggleFavorite(track)
        until("the favourite") { track.id in favourites() }
        return track
    }

    @Test
    fun typedEmailSignsInAndSettingsShowsTheProfileAnEmptyOneIsRefused() {
        launch()
        click("Elegir una cuenta")
        click("Continuar")
        // With an empty address, the refusal toast appears and nobody is logged in. The same
        // picker then accepts a typed address.
        until("the refusal") { ShadowToast.getTextOfLatestToast() == "Se requiere un correo de Google válido" }
        assertFalse(vm.isUserLoggedIn.value)
        typeAccount(ana, "Ana Prueba")
        await("Continuar como invitado", present = false)
        click("Biblioteca")
        // The library shows the profile avatar with the display name as its content description.
        // Clicking it opens Settings, which shows both the address and the name.
        click("Ana Prueba", desc = true)
        await("Configuración")
        assertTrue(shown(ana) && shown("Ana Prueba"))
    }

    @Test
    fun googleSignInIntentAnsweredWithAnAccountSignsIn() {
        launch()
        click("Continuar con Google")
        // Clicking the Google button started an activity for result, which Robolectric recorded.
        // That intent is answered with RESULT_OK and an account for ana, as the sign-in screen
        // would return it.
        val asked = shadowOf(activity).nextStartedActivityForResult
        val answer = Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(Account(ana, "com.google")))
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer)
        await("Continuar como invitado", present = false)
        assertEquals(ana, vm.currentUser.value!!.email)
    }

    @Test
    fun favouritesPushedBySyncComeBackBySigningInAgainAfterLogoutAndALostLibrary() {
        val track = anaFavouritesATrendingTrack()
        click("Ana Prueba", desc = true)
        runBlocking { UserPreferences(app).setBackendUrl("http://127.0.0.1:9") } // nothing listens there
        click("Sincronizar ahora")
        // With nothing listening on port 9, the sync fails and the failure toast appears.
        // Restoring the stub URL makes the second sync succeed.
        until("the failed sync") { ShadowToast.getTextOfLatestToast() == "No se pudo sincronizar" }
        runBlocking { UserPreferences(app).setBackendUrl(AppHost.BACKEND) }
        click("Sincronizar ahora")
        until("the sync") { ShadowToast.getTextOfLatestToast() == "Sincronizado correctamente ☁️" }
        // After logging out, the welcome dialog comes back.
        click("Eliminar sesión")
        await("Continuar como invitado")
        // This device loses the library: Room holds the guest's, and the users' files go.
        app.filesDir.listFiles()!!.filter { it.name.startsWith("user_sync_") }.forEach { it.delete() }
        until("the guest's library") { track.id !in favourites() }
        click("Elegir una cuenta"); typeAccount(ana, "Ana Prueba")
        // The favourite comes back only by signing in again, from what the earlier sync pushed to
        // the backend.
        until("the restored favourite") { track.id in favourites() }
    }

    @Test
    fun switchingAccountShowsTheOtherUsersLibrary() {
        val track = anaFavouritesATrendingTrack()
        click("Ana Prueba", desc = true); click("Cambiar cuenta"); typeAccount(bruno, "Bruno Prueba")
        // Bruno's library starts empty, so Ana's favourite does not carry over to him.
        until("Bruno's empty library") { favourites().isEmpty() }
        click("Bruno Prueba", desc = true); click("Cambiar cuenta"); typeAccount(ana, "Ana Prueba")
        // Switching back gives exactly Ana's single favourite.
        until("Ana's library") { favourites() == listOf(track.id) }
    }
}
