package com.evlerix.app.ui.screens

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.evlerix.app.AppHost
import com.evlerix.app.MainActivity
import com.evlerix.app.data.local.EvlerixDatabase
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.ui.MainViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Finds the nodes of the activity AppScreens starts. */
internal fun appComposeRule() = createEmptyComposeRule()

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

    fun launch(): AppScreens {
        AppHost.prepare()
        // The database outlives a test in this JVM: start from an empty one, with no synced files, and
        // set every preference the screens read.
        EvlerixDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("evlerix.db")
        app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        runBlocking {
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
        activityController.pause().stop().destroy()
        AppHost.release()
        settle(300)
    }

    /** Lets the main looper run for [ms] of its clock while the app's IO threads get real time. */
    fun settle(ms: Long = 1500) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(40)
    }

    /** Waits (up to 10 s of real time) for a node showing [text], for lists the database fills. */
    fun waitFor(text: String) {
        repeat(50) {
            if (rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()) return
            settle(200)
            Thread.sleep(120)
        }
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
        // Brings a row that is composed but off screen into view; nodes outside any list stay put.
        if (rule.onAllNodes(hasText(text, substring = substring) and hasAnyAncestor(hasScrollToNodeAction())).fetchSemanticsNodes().isNotEmpty()) {
            node(text, substring).performScrollTo()
        }
        node(text, substring).performClick()
        settle()
    }

    /** The system back: closes the player, or moves up one screen. */
    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }
}
