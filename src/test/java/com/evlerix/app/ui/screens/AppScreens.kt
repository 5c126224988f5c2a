package com.evlerix.app.ui.screens

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.evlerix.app.MainActivity
import com.evlerix.app.data.local.EvlerixDatabase
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.playback.PlaybackService
import com.evlerix.app.ui.MainViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The app as a user meets it: MainActivity started under Robolectric against the stub servers
 * (backend setting http://127.0.0.1:8787), its media session service bound as the system would bind
 * it, signed in as [user] (so the welcome dialog is gone), with an empty library and the default
 * sources. [close] ends the activity and the session, so the next test starts a fresh process's app.
 */
internal class AppScreens(private val rule: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs = UserPreferences(app)
    // A new account each time: the stub backend keeps every account's synced library while it runs.
    val user = System.nanoTime().let { UserProfile("u-$it", "ana.$it@example.com", "Ana", "") }
    lateinit var activity: MainActivity
    lateinit var vm: MainViewModel
    private lateinit var activityController: ActivityController<MainActivity>
    private lateinit var service: ServiceController<PlaybackService>

    fun launch(): AppScreens {
        // Statics outlive a test in this JVM: no player manager and no database kept from an earlier
        // test, and every preference the screens read set here.
        MainActivity::class.java.getDeclaredField("playbackManager").apply { isAccessible = true }.set(null, null)
        EvlerixDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        app.deleteDatabase("evlerix.db")
        app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        runBlocking {
            prefs.setBackendUrl("http://127.0.0.1:8787")
            prefs.setEnabledSources(setOf("local", "itunes"))
            prefs.setSourcesOrder(listOf("local", "itunes", "piped", "backend"))
            prefs.setHideRecommendations(false)
            prefs.setShuffleEnabled(false)
            // Repeat one: the stub's tones end at once under Robolectric, and a played track stays current.
            prefs.setRepeatMode(1)
            prefs.saveUserSession(user)
        }
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = activityController.get()
        vm = ViewModelProvider(activity)[MainViewModel::class.java]
        settle(3000)
        return this
    }

    fun close() {
        vm.playbackManager.controller?.release()
        activityController.pause().stop().destroy()
        service.destroy()
        settle(300)
    }

    /** Lets the main looper run for [ms] of its clock while the app's IO threads get real time. */
    fun settle(ms: Long = 1500) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(40)
    }

    /** The first node showing [text] (the player overlay may show it again). */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodes(hasText(text, substring = substring)).onFirst()

    /** Scrolls the screen's list (the first scrollable node) until [text] shows. */
    fun scrollTo(text: String) {
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        settle(500)
    }

    /** The [index]th button described [description] among the rows of the screen's list. */
    fun rowButton(description: String, index: Int = 0): SemanticsNodeInteraction =
        rule.onAllNodes(hasContentDescription(description) and hasAnyAncestor(hasScrollToNodeAction()))[index]

    fun tap(text: String, substring: Boolean = false) {
        if (rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty()) scrollTo(text)
        node(text, substring).performClick()
        settle()
    }

    /** Bottom-dock and in-app navigation both end in MainContent's screen; this closes the player. */
    fun closePlayer() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }
}
