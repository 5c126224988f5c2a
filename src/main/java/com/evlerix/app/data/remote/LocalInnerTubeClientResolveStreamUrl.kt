package com.evlerix.app.data.remote

import android.util.Log
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.source.AudioStreamResolver

private suspend fun LocalInnerTubeClient.resolveStreamUrl(videoId: String, artist: String, title: String, durationSeconds: Int): String? {
var cleanVid = videoId.removePrefix("yt_").trim()
// Entries are cached under both the video id and the normalized artist/title. An expired entry is
// removed when it is looked up.
if (cleanVid.length == 11) { streamCache[cleanVid]?.let { if (it.isValid) return it.url else streamCache.remove(cleanVid) } }
if (artist.isNotBlank() && title.isNotBlank()) {
    val cacheKey = normalizeKey(artist, title)
    streamCache[cacheKey]?.let { if (it.isValid) return it.url else streamCache.remove(cacheKey) }
}
var targetVideoId = cleanVid
if (targetVideoId.length != 11 && (artist.isNotBlank() || title.isNotBlank())) {
    val query = "$artist $title".trim()
    val searchResults = searchTracks(query, limit = 6)
    var bestMatch: Track? = null
    // Prefer a result whose duration is within 35 seconds of the expected one
    if (durationSeconds > 0) {
        // durationMs is truncated to whole seconds. For example, 215900 ms gives 215, which
        // matches any expected duration from 180 to 250.
        bestMatch = searchResults.find { Math.abs((it.durationMs / 1000) - durationSeconds) <= 35 }
        if (bestMatch == null) { bestMatch = searchResults.firstOrNull() }
    } else { bestMatch = searchResults.firstOrNull() }
    // Falls back to the track id when sourceTrackId is empty. A "yt_" prefix is stripped on the
    // next line.
    val foundVid = bestMatch?.sourceTrackId?.takeIf { it.isNotEmpty() } ?: bestMatch?.id
    val cleanedVid = foundVid?.removePrefix("yt_")
    if (!cleanedVid.isNullOrEmpty() && cleanedVid.length == 11) { targetVideoId = cleanedVid }
}
if (targetVideoId.length != 11) {
    android.util.Log.w("LocalInnerTubeClient", "resolveStreamUrl: No valid videoId found for '$artist - $title'")
    return null
}
val resolvedStream = AudioStreamResolver.resolveStream(title, artist, targetVideoId, durationSeconds * 1000L)
// The resolver's URL wins. fetchStreamUrl runs only when the resolver returns an empty string.
val directUrl = resolvedStream.takeIf { it.isNotEmpty() } ?: fetchStreamUrl(targetVideoId)
if (!directUrl.isNullOrEmpty()) {
    // One entry is stored under both keys, so either lookup path finds it.
    val cachedItem = LocalInnerTubeClient.CachedStream(directUrl)
    streamCache.put(targetVideoId, cachedItem)
    if (artist.isNotBlank() && title.isNotBlank()) {
        streamCache.put(normalizeKey(artist, title), cachedItem)
    }
    return directUrl
}
android.util.Log.e("LocalInnerTubeClient", "resolveStreamUrl failed completely for videoId: $targetVideoId")
return null
}
