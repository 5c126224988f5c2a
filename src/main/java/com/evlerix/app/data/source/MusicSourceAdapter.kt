package com.evlerix.app.data.source

import com.evlerix.app.data.model.Track

/**
 * A music source: search, trending, artist tracks and stream resolution for its own tracks.
 */
interface MusicSourceAdapter {
    val metadata: SourceMetadata
    suspend fun isAvailable(): Boolean
    suspend fun search(query: String, limit: Int): List<Track>
    suspend fun getTrending(limit: Int): List<Track>
    suspend fun resolveStream(track: Track): StreamResolutionResult
    suspend fun getArtistTracks(artistName: String, limit: Int): List<Track>
}
