/*
 * Robolectric tests that write UserPreferences through its suspend setters and read the values
 * back with first() on its flows. They cover equaliser bands and enabled sources, recent searches
 * per user, a session that is saved and then cleared, and guest mode.
 */
package com.evlerix.app.data.local

import androidx.test.core.app.ApplicationProvider
import com.evlerix.app.data.model.UserProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPreferencesTest {
    private val prefs = UserPreferences(ApplicationProvider.getApplicationContext())

    @Test
    fun settingsReadBackAfterTheyAreSet() = runBlocking {
        prefs.setEqBands(floatArrayOf(1.5f, -2f))
        prefs.setEnabledSources(setOf("local", "piped"))
        assertEquals(listOf(1.5f, -2f), prefs.eqBands.first().toList())
        assertEquals(setOf("local", "piped"), prefs.enabledSources.first())
    }

    @Test
    fun recentSearchesArePerUserMovedCappedRemovedAndCleared() = runBlocking {
        // Both users are cleared first, so the counts below depend only on this test.
        prefs.clearRecentSearches("ana"); prefs.clearRecentSearches("bo")
        (1..22).forEach { prefs.addRecentSearch("ana", "q$it") }
        // After 22 adds, the list is q22 down to q3: newest first, capped at 20, with q1 and q2
        // dropped. " Q5 " is trimmed, replaces the case-insensitive match q5, and moves to the
        // front, so the size stays 20.
        prefs.addRecentSearch("ana", " Q5 ")
        prefs.addRecentSearch("bo", "jazz")
        val ana = prefs.getRecentSearches("ana").first()
        assertEquals(20, ana.size)
        assertEquals(listOf("Q5", "q22", "q21"), ana.take(3))
        assertEquals(1, ana.count { it.equals("q5", true) })
        // Each user's list is separate, so bo holds only jazz.
        assertEquals(listOf("jazz"), prefs.getRecentSearches("bo").first())
        prefs.removeRecentSearch("ana", "q22")
        // Removing q22 moves q21 up directly behind Q5.
        assertEquals(listOf("Q5", "q21"), prefs.getRecentSearches("ana").first().take(2))
        prefs.clearRecentSearches("ana")
        assertTrue(prefs.getRecentSearches("ana").first().isEmpty())
    }

    @Test
    fun userSessionIsSavedThenCleared() = runBlocking {
        prefs.saveUserSession(UserProfile("u1", "ana@mail.example", "Ana", "https://img.example/a.png"))
        assertEquals(UserProfile("u1", "ana@mail.example", "Ana", "https://img.example/a.png"), prefs.currentUser.first())
        assertTrue(prefs.isUserLoggedIn.first())
        prefs.clearUserSession()
        assertNull(prefs.currentUser.first())
        // Once the session is cleared, the active data user falls back to "guest".
        assertEquals("guest", prefs.activeDataUser.first())
    }

    @Test
    fun guestModeLogsInAsGuest() = runBlocking {
        prefs.clearUserSession()
        prefs.setGuestMode()
        val user = prefs.currentUser.first()!!
        assertTrue(user.isGuest)
        // Guest mode gives a stored user with uid "guest" that counts as logged in.
        assertEquals("guest", user.uid)
        assertTrue(prefs.isUserLoggedIn.first())
    }
}
