package com.evlerix.app.data.remote

import android.util.Log
import com.evlerix.app.data.model.Track
import com.google.gson.JsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Returns an empty list instead of throwing when no id can be resolved, the response is not 2xx,
 * or any exception occurs.
 */
private suspend fun LocalInnerTubeClient.getRecommendations(videoId: String, artist: String, title: String, limit: Int): List<Track> {
var targetVid = videoId.removePrefix("yt_").trim()
// A usable id is 11 characters after stripping "yt_". Anything else triggers a search by artist
// and title, and only the first hit is considered.
if (targetVid.length != 11 && (artist.isNotBlank() || title.isNotBlank())) {
    val query = "$artist $title"
    val searchResults = searchTracks(query, limit = 3)
    searchResults.firstOrNull()?.let { firstMatch ->
        if (firstMatch.sourceTrackId.length == 11) {
            targetVid = firstMatch.sourceTrackId
        }
    }
}
// If there is still no usable id after searching, the network call is skipped.
if (targetVid.length != 11) return emptyList()
return try {
    val requestBody = JsonObject().apply {
        add("context", JsonObject().apply {
            add("client", JsonObject().apply {
                addProperty("clientName", "WEB_REMIX")
                addProperty("clientVersion", "1.20250101.01.00")
                addProperty("hl", "es")
                addProperty("gl", "SV")
            })
        })
        addProperty("videoId", targetVid)
        addProperty("isAudioOnly", true)
        addProperty("enablePersistentPlaylistPanel", true)
        addProperty("tunerSettingValue", "AUTOMIX_SETTING_NORMAL")
    }
    val request = Request.Builder()
        .url("https://music.youtube.com/youtubei/v1/next?prettyPrint=false")
        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
        .header("Origin", "https://music.youtube.com")
        .header("Referer", "https://music.youtube.com/")
        .header("Content-Type", "application/json; charset=utf-8")
        .header("X-YouTube-Client-Name", "67")
        .header("X-YouTube-Client-Version", "1.20250101.01.00")
        .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
    val response = httpClient.newCall(request).execute()
    // Close the unread body so the connection is released. On success, string() reads and closes
    // it.
    if (!response.isSuccessful) { response.close(); return emptyList() }
    parseRecommendationsResponse(response.body?.string().orEmpty(), targetVid, limit)
} catch (e: Exception) {
    Log.w("LocalInnerTubeClient", "getRecommendations error for $targetVid: ${e.message}")
    emptyList()
}
}
