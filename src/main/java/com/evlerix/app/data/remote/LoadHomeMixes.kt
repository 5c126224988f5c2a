/*
 * Builds five themed home mixes by running fixed search queries in parallel. The result is kept in
 * the client's shared cache fields, so calls within the TTL return the same map without searching
 * again.
 */
package com.evlerix.app.data.remote

import com.evlerix.app.data.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun LocalInnerTubeClient.getHomeMixes(): Map<String, List<Track>> = withContext(Dispatchers.IO) {
    // The timestamp is taken before the searches start, so the TTL counts from the start of the
    // fetch.
    val now = System.currentTimeMillis()
    // Cached mixes are reused for two hours
    cachedHomeMixes?.let { cached ->
        if (now - lastHomeMixesFetchTime < HOME_MIXES_TTL_MS) return@withContext cached
    }

    val mixQueries = mapOf(
        "Mix Diario 1" to "Top Canciones Hits 2025",
        "Mix Pop & Urbano" to "Pop Urbano Latino Exitos 2025",
        "Mix Acústico & Relax" to "Acoustic Relax Chill Guitar",
        "Mix Éxitos Globales" to "Top 50 Global Hits 2025",
        "Mix Noche & Chill" to "Night Lo-Fi Beats Chill"
    )

    val resultMap = mutableMapOf<String, List<Track>>()

    // coroutineScope waits for every search, and if one throws, the others are cancelled and the
    // exception propagates.
    coroutineScope {
        val deferreds = mixQueries.map { (mixTitle, query) ->
            async {
                val searchResults = searchTracks(query, 25)
                mixTitle to searchResults
            }
        }

        deferreds.awaitAll().forEach { (title, tracks) ->
            resultMap[title] = tracks
        }
    }

    // The cache is updated only when at least one mix has tracks, so an all-empty result is still
    // returned but is retried on the next call.
    if (resultMap.values.any { it.isNotEmpty() }) {
        cachedHomeMixes = resultMap
        lastHomeMixesFetchTime = now
    }

    resultMap
}
