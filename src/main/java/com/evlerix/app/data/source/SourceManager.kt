/*
 * Picks which of four music source adapters are active and fans searches, trending and artist
 * lookups out to them at the same time. enabledSourcesFlow combines the enabled-id set and the
 * saved order into an ordered adapter list. The federated calls read that list once, run one
 * coroutine per adapter on the IO dispatcher under a timeout, and merge results in list order,
 * dropping repeated track ids. Stream resolution picks a single adapter from the track's source
 * id, and the enable and reorder methods rewrite the stored preferences.
 */
package com.evlerix.app.data.source

import android.content.Context
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class SourceManager(
    private val context: Context,
    private val preferences: UserPreferences
) {
    // Individual source instances
    val localAdapter = LocalAudioSourceAdapter(context)
    val onlineCatalogAdapter = OnlineCatalogSourceAdapter()
    val pipedAdapter = PipedAudioSourceAdapter()
    val backendAdapter = BackendSourceAdapter(preferences)

    // Alias for the online catalog adapter
    val itunesAdapter: OnlineCatalogSourceAdapter
        get() = onlineCatalogAdapter

    val allSources: List<MusicSourceAdapter> = listOf(
        localAdapter,
        onlineCatalogAdapter,
        pipedAdapter,
        backendAdapter
    )

    /**
     * Keyed by each adapter's metadata sourceId; if two adapters shared an id, associateBy would
     * keep only the last one.
     */
    private val sourceMap = allSources.associateBy { it.metadata.sourceId }

    val enabledSourcesFlow: Flow<List<MusicSourceAdapter>> = combine(
        preferences.enabledSources,
        preferences.sourcesOrder
    ) { enabledSet, orderList ->
        val ordered = orderList.mapNotNull { sourceMap[it] }
            .filter { enabledSet.contains(it.metadata.sourceId) || it.metadata.sourceId == "backend" && it.isAvailable() }
            .toMutableList()
        // Append sources missing from orderList but enabled
        allSources.forEach { adapter ->
            if (adapter !in ordered && enabledSet.contains(adapter.metadata.sourceId)) {
                ordered.add(adapter)
            }
        }
        // Default fallback if empty
        if (ordered.isEmpty()) {
            listOf(localAdapter, onlineCatalogAdapter)
        } else {
            ordered
        }
    }

    fun getAdapter(sourceId: String): MusicSourceAdapter? = sourceMap[sourceId]

    suspend fun getEnabledSources(): List<MusicSourceAdapter> {
        // first() takes a single snapshot, so a federated call keeps the source list it started
        // with.
        return enabledSourcesFlow.first()
    }

    suspend fun searchFederated(query: String, limitPerSource: Int = 15): List<Track> = withContext(Dispatchers.IO) {
        val queryTrimmed = query.trim()
        if (queryTrimmed.isEmpty()) return@withContext emptyList<Track>()

        val activeSources = getEnabledSources()
        if (activeSources.isEmpty()) return@withContext emptyList<Track>()

        val deferredSearches = activeSources.map { adapter ->
            async {
                try {
                    // A source that takes longer than 5000 ms yields null, which becomes an empty
                    // list; a thrown exception also becomes empty, so one bad source cannot fail
                    // awaitAll.
                    withTimeoutOrNull(5000L) { // 5s Timeout per source
                        adapter.search(queryTrimmed, limitPerSource)
                    } ?: emptyList()
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }

        // awaitAll returns results in activeSources order, not completion order, so earlier
        // sources win duplicate ids.
        val resultsPerSource = deferredSearches.awaitAll()
        
        // Deduplicate by track id, keeping the first occurrence in source order
        val mergedList = mutableListOf<Track>()
        // If source A returns ids x,y and source B returns y,z, the merged list is x,y,z with A's
        // copy of y.
        val seenMetadataIds = mutableSetOf<String>()

        resultsPerSource.forEach { sourceResults ->
            sourceResults.forEach { track ->
                if (track.id !in seenMetadataIds) {
                    seenMetadataIds.add(track.id)
                    mergedList.add(track)
                }
            }
        }
        
        mergedList
    }

    /**
     * Unlike search there is no empty-input guard; an empty source list just yields an empty
     * result.
     */
    suspend fun getFederatedTrending(limitPerSource: Int = 12): List<Track> = withContext(Dispatchers.IO) {
        val activeSources = getEnabledSources()
        val deferredTrending = activeSources.map { adapter ->
            async {
                try {
                    withTimeoutOrNull(5000L) {
                        adapter.getTrending(limitPerSource)
                    } ?: emptyList()
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }

        val resultsPerSource = deferredTrending.awaitAll()
        
        val mergedList = mutableListOf<Track>()
        val seenIds = mutableSetOf<String>()
        
        resultsPerSource.forEach { list ->
            list.forEach { track ->
                if (track.id !in seenIds) {
                    seenIds.add(track.id)
                    mergedList.add(track)
                }
            }
        }
        
        mergedList
    }

    suspend fun resolveStream(track: Track): StreamResolutionResult {
        // The sourceId lookup is tried first; otherwise source "local" is checked before sourceId,
        // and anything unmatched goes to the online catalog adapter.
        val adapter = getAdapter(track.sourceId) ?: when {
            track.source == "local" -> localAdapter
            track.sourceId == "piped" -> pipedAdapter
            track.sourceId == "backend" -> backendAdapter
            else -> onlineCatalogAdapter
        }
        return adapter.resolveStream(track)
    }

    suspend fun getArtistTracks(artistName: String, limit: Int = 25): List<Track> = withContext(Dispatchers.IO) {
        val activeSources = getEnabledSources()
        val deferredArtistSearches = activeSources.map { adapter ->
            async {
                try {
                    withTimeoutOrNull(4000L) {
                        adapter.getArtistTracks(artistName, limit)
                    } ?: emptyList()
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }
        
        val results = deferredArtistSearches.awaitAll().flatten()
        // The limit caps the merged total, not each source: four sources with limit 25 can return
        // up to 100 tracks before distinctBy and take(25) trim them.
        results.distinctBy { it.id }.take(limit)
    }

    suspend fun setSourceEnabled(sourceId: String, enabled: Boolean) {
        // Read-modify-write on the stored set; adding an id already present or removing an absent
        // one leaves the set unchanged but still writes it back.
        val current = preferences.enabledSources.first().toMutableSet()
        if (enabled) {
            current.add(sourceId)
        } else {
            current.remove(sourceId)
        }
        preferences.setEnabledSources(current)
    }

    suspend fun moveSourceUp(sourceId: String) {
        val currentOrder = preferences.sourcesOrder.first().toMutableList()
        val index = currentOrder.indexOf(sourceId)
        // Index 0 (already first) or -1 (not stored) skips the write; moving c in [a,b,c] removes
        // index 2 and inserts at 1, giving [a,c,b].
        if (index > 0) {
            currentOrder.removeAt(index)
            currentOrder.add(index - 1, sourceId)
            preferences.setSourcesOrder(currentOrder)
        }
    }

    suspend fun moveSourceDown(sourceId: String) {
        val currentOrder = preferences.sourcesOrder.first().toMutableList()
        val index = currentOrder.indexOf(sourceId)
        // The last position or an absent id leaves the order untouched; moving a in [a,b,c] gives
        // [b,a,c].
        if (index >= 0 && index < currentOrder.size - 1) {
            currentOrder.removeAt(index)
            currentOrder.add(index + 1, sourceId)
            preferences.setSourcesOrder(currentOrder)
        }
    }
}
