/*
 * Builds an artist page from search results alone: tracks come from a search for the name plus
 * "top songs", or the bare name if that finds nothing. Artwork is taken from the first track that
 * has one. Similar artists are taken from recommendations seeded by the first track. The work runs
 * on the IO dispatcher, and the same track list is returned both inside the artist and as the
 * second element of the pair.
 */
package com.evlerix.app.data.remote

import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LocalInnerTubeClient.getArtistDetails(artistName: String): Pair<Artist, List<Track>> = withContext(Dispatchers.IO) {
    val cleanName = artistName.trim()
    // Blank or whitespace-only input returns an empty artist and no tracks without any search.
    if (cleanName.isEmpty()) return@withContext Pair(Artist("", ""), emptyList())

    // Prefer the artist's top songs, fall back to the plain name
    var tracks = searchTracks("$cleanName top songs", 30)
    if (tracks.isEmpty()) {
        tracks = searchTracks(cleanName, 30)
    }
    
    val artworkUrl = tracks.firstOrNull { it.artworkUrl.isNotEmpty() }?.artworkUrl ?: ""
    
    // Similar artists come from the recommendations for the first track
    val similarList = mutableListOf<Artist>()
    if (tracks.isNotEmpty()) {
        // Uses sourceTrackId when it is non-empty, otherwise the track's own id.
        val firstTrackId = tracks.first().sourceTrackId.ifEmpty { tracks.first().id }
        val relatedTracks = getRecommendations(firstTrackId, cleanName, tracks.first().title, 20)
        
        // Filter out the artist themselves and duplicate names
        val lowerArtist = cleanName.lowercase()
        for (relTrack in relatedTracks) {
            val name = relTrack.artist.trim()
            val lowerName = name.lowercase()
            // Skips names of two characters or fewer, and names that contain or are contained in
            // the artist name, ignoring case; for "Shakira", "Shakira & Bizarrap" is dropped.
            if (name.length > 2 && !lowerName.contains(lowerArtist) && !lowerArtist.contains(lowerName)) {
                if (!similarList.any { it.name.equals(name, ignoreCase = true) }) {
                    similarList.add(Artist(name, name, relTrack.artworkUrl))
                }
            }
            // Caps the list at eight artists, even if more recommendations remain.
            if (similarList.size >= 8) break
        }
    }

    val artistObj = Artist(
        id = cleanName,
        name = cleanName,
        artworkUrl = artworkUrl,
        bio = "Catálogo completo de música disponible en Evlerix.",
        topTracks = tracks,
        similarArtists = similarList
    )
    Pair(artistObj, tracks)
}
