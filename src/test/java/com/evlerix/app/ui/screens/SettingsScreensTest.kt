/*
 * Uses Settings and the Sources screen through MainActivity, launched by AppScreens, and checks
 * the saved preferences, the view model, the toasts and the clipboard that each action changes.
 */
package com.evlerix.app.ui.screens

import android.content.ClipboardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Settings and Sources, used through MainActivity against the stub servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class SettingsScreensTest {
    @get:Rule val rule = appComposeRule()
    private val s = AppScreens(rule)

    @After fun close() = s.close()

    /**
     * The text of the first item on the clipboard. It throws if nothing has been copied.
     */
    private val clipboard get() = s.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /** Settings opens from the avatar in Library's header (the user is "Ana"). */
    private fun openSettings() {
        s.tap("Biblioteca")
        // The avatar shows the initial "A", and it is the first clickable node with that text.
        rule.onAllNodes(hasText("A") and hasClickAction()).onFirst().performClick()
        s.settle()
    }

    private fun likeBrisa() {
        // Toggles the first "brisa de sal" result, so a second call removes the like again.
        runBlocking { s.vm.toggleFavorite(s.vm.repository.search("brisa de sal").first()) }
        s.settle()
    }

    @Test
    fun serverUrlIsSavedAndAutonomousModeClearsIt() {
        s.launch()
        openSettings()
        s.tap("Servidor de Reproducción de EvleRix")
        // The URL is padded with spaces: only the spaces are trimmed when it is saved, and the
        // trailing slash stays.
        rule.onNode(hasSetTextAction()).performTextReplacement("  http://127.0.0.1:8787/  ")
        s.tap("Guardar")
        assertEquals("http://127.0.0.1:8787/", runBlocking { s.prefs.backendUrl.first() })
        s.tap("Servidor de Reproducción de EvleRix")
        s.tap("Usar modo autónomo")
        // Autonomous mode saves an empty backend URL.
        assertEquals("", runBlocking { s.prefs.backendUrl.first() })
        s.node("Autónomo").assertExists()
    }

    @Test
    fun aDisabledSourceLeavesTheSearchAndSourcesMove() {
        s.launch()
        s.tap("Biblioteca")
        // "+" in Library's header opens the Sources screen.
        s.tap("+")
        s.node("Modo: LOCAL_FILE").assertExists()
        s.node("100% Offline").assertExists()
        // Cards follow the order local, itunes, piped, backend: the catalogue goes off, Piped on.
        rule.onAllNodes(isToggleable())[1].performClick()
        s.settle()
        rule.onAllNodes(isToggleable())[2].performClick()
        s.settle()
        assertEquals(setOf("local", "piped"), runBlocking { s.prefs.enabledSources.first() })
        // Moves the third card, piped, up one: local, itunes, piped, backend becomes local, piped,
        // itunes, backend.
        rule.onAllNodes(hasContentDescription("Subir"))[2].performClick()
        s.settle()
        assertEquals(listOf("local", "piped", "itunes", "backend"), runBlocking { s.prefs.sourcesOrder.first() })
        s.back()
        s.back()
        s.tap("Buscar")
        rule.onNode(hasSetTextAction()).performTextInput("vela norte")
        s.settle(3000)
        val found = s.vm.filteredSearchResults.value.map { it.sourceId }
        // The found list is the failure message. Results must include piped and exclude the
        // disabled itunes.
        assertTrue(found.toString(), "piped" in found && "itunes" !in found)
    }

    @Test
    fun libraryExportedAsJsonImportsBack() {
        s.launch()
        likeBrisa()
        openSettings()
        s.tap("Ajustes de Servidor y Red")
        s.node("Exportar Biblioteca (JSON)").assertExists()
        // The row's own call (its toast, after the export returns, needs the app's main thread, which
        // the compose test dispatcher does not give it).
        val json = runBlocking { s.vm.exportLibrary() }
        // The second toggle removes the like, so the import has something to restore.
        likeBrisa()
        assertTrue(s.vm.favoriteTracks.value.isEmpty())
        // The import reports success with true.
        assertTrue(runBlocking { s.vm.importDatabaseFromJson(json) })
        s.settle()
        assertEquals(listOf("Brisa de Sal"), s.vm.favoriteTracks.value.map { it.title })
    }

    @Test
    fun syncPushesTheLibraryAndDownloadRestoresIt() {
        s.launch()
        likeBrisa()
        openSettings()
        val before = s.vm.lastSyncTime.value
        s.tap("Sync Local", substring = true)
        // A successful sync moves the last sync time forward.
        assertTrue(s.vm.lastSyncTime.value > before)
        // The label shows the same sync time, formatted as HH:mm:ss.
        s.node("Sync: " + java.text.SimpleDateFormat("HH:mm:ss").format(java.util.Date(s.vm.lastSyncTime.value))).assertExists()
        // Clears the local data only, so the backend copy remains for the download.
        runBlocking { s.vm.repository.clearLocalRoomData() }
        s.settle()
        assertTrue(s.vm.favoriteTracks.value.isEmpty())
        // Downloading brings the favourite back from the backend.
        s.tap("Descargar", substring = true)
        assertEquals(listOf("Brisa de Sal"), s.vm.favoriteTracks.value.map { it.title })
    }

    @Test
    fun cacheIsClearedDeviceDetailsCopiedAndAppInfoShown() {
        s.launch()
        openSettings()
        s.tap("Liberar espacio de caché")
        s.tap("Borrar caché de audio")
        // The toast confirms that the audio cache was cleared.
        assertEquals("Caché de audio liberada", ShadowToast.getTextOfLatestToast())
        s.tap("Detalles del dispositivo")
        // The device details row starts with "Android ", and tapping it copies its text to the
        // clipboard.
        s.tap("Android ", substring = true)
        assertTrue(clipboard, clipboard.startsWith("Android "))
        s.tap("Información de la App")
        // The app info shows the backend URL that launch() configured.
        s.node("Servidor: http://127.0.0.1:8787", substring = true).assertExists()
    }
}
