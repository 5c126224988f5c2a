/*
 * Builds up to 20 suggested tracks from recent history and favorites, and returns the cached list
 * while it is younger than RECS_TTL_MS unless forceRefresh is set. The three most frequent seed
 * artists drive radio lookups, and trending tracks fill any shortfall. A non-empty result replaces
 * the cache and is saved through the dao.
 */
package com.evlerix.app.data.repository

import com.evlerix.app.data.local.SongEntity
import com.evlerix.app.data.model.Track
import kotlinx.coroutines.flow.first

suspend fun MusicRepository.getRecommendationsInternal(forceRefresh: Boolean): List<Track> {
        val now = System.currentTimeMillis()
        // An empty cache always triggers a fetch, even inside the TTL window.
        if (!forceRefresh && cachedRecommendations.isNotEmpty() && (now - lastRecsFetchTime) < RECS_TTL_MS) {
            return cachedRecommendations
        }

        val recentHistory = dao.getRecentHistory(15).first().map { it.toTrack() }
        val favorites = dao.getFavoriteSongs().first().map { it.toTrack(true) }
        val mixedSignals = (recentHistory + favorites).distinctBy { it.id }

        val forbiddenIds = mixedSignals.map { it.id }.toSet()
        // Titles are trimmed and lowercased, so a seed song returned under another id is still
        // excluded.
        val forbiddenTitles = mixedSignals.map { it.title.trim().lowercase() }.toSet()

        val results = mutableListOf<Track>()
        if (mixedSignals.isNotEmpty()) {
            // Artists with equal counts keep their first-seen order, because groupBy preserves
            // insertion order and sortedByDescending is stable.
            val topArtists = mixedSignals.groupBy { it.artist }.entries.sortedByDescending { it.value.size }.take(3).map { it.key }
            for (artist in topArtists) {
                // An exception for one artist is discarded, so the remaining artists are still
                // queried.
                try {
                    val rec = api.getRadioRecommendations(artist, "")
                    results.addAll(rec.filter { song ->
                        val cleanTitle = song.title.trim().lowercase()
                        !forbiddenIds.contains(song.id) && !forbiddenTitles.contains(cleanTitle)
                    })
                } catch (e: Exception) {}
            }
        }

        // Top up with trending hits when artist radio gave too few results
        if (results.size < 10) {
            val trending = getTrending().filter { !forbiddenIds.contains(it.id) && !forbiddenTitles.contains(it.title.trim().lowercase()) }
            results.addAll(trending)
        }

        // Tracks sharing a lowercased artist and title pair collapse to the first occurrence, so
        // the same song with two ids appears once.
        val finalItems = results.distinctBy { "${it.artist} - ${it.title}".lowercase() }.take(20)

        if (finalItems.isNotEmpty()) {
            cachedRecommendations = finalItems
            lastRecsFetchTime = now
            dao.insertSongs(finalItems.map { SongEntity.fromTrack(it) })
        }
        return finalItems
    }
