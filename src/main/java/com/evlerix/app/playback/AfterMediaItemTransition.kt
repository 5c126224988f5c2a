/*
 * Once a track transition settles, records the track in history, saves a zero-position session for
 * the current user, prefetches the next two queue items, and appends recommendations when playback
 * nears the end of the queue.
 */
package com.evlerix.app.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

suspend fun PlaybackManager.afterMediaItemTransition() {
        // Lets the transition settle before the track, queue and index are read.
        delay(400)
        val settledTrack = withContext(Dispatchers.Main) { _currentTrack.value }
        val currentQ = withContext(Dispatchers.Main) { _queue.value }
        val currentIdx = withContext(Dispatchers.Main) { _currentIndex.value }
        if (settledTrack == null) return

        repository.recordHistory(settledTrack)
        val user = preferences.currentUser.first()
        val userKey = repository.getUserStorageKey(user)
        preferences.savePlaybackSession(userKey, settledTrack.id, 0L)

        if (currentIdx >= 0 && currentIdx < currentQ.size) {
            prefetchUpcomingTracks(currentQ.drop(currentIdx + 1).take(2))
            // With five items, indices 3 and 4 trigger recommendations.
            if (currentIdx >= currentQ.size - 2) {
                fetchAndAppendRecommendations(settledTrack)
            }
        }
    }
