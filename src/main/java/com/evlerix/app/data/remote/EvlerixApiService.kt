/*
 * Looks up tracks, trending charts, artist profiles, lyrics and stream availability, with each
 * public call a suspend function that runs its blocking work on Dispatchers.IO. Search, trending
 * and artist lookups first ask LocalInnerTubeClient and turn to public iTunes endpoints only when
 * that yields nothing; parseItunesJson and parseItunesRssJson turn those responses into Track
 * objects. Lyrics come from LRCLIB through an exact lookup and then a ranked search, and both
 * paths share parseLrclibJson and parseLrc. Failures in the iTunes and LRCLIB requests and in
 * parsing are caught, so callers get an empty list, a placeholder artist, false or null instead of
 * an exception. One OkHttpClient and one Gson instance are shared by every method.
 */
package com.evlerix.app.data.remote

import android.net.Uri
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.LyricLine
import com.evlerix.app.data.model.Lyrics
import com.evlerix.app.data.model.SyncServerResponse
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.model.UserSyncData
import com.evlerix.app.data.source.AudioStreamResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds no mutable state beyond the shared OkHttpClient and Gson, which are both safe to use from
 * several threads, so one instance can serve concurrent coroutines.
 */
class EvlerixApiService(
    private val userPreferences: UserPreferences
) {
    /**
     * These 15 second limits bound each iTunes and LRCLIB request; only the LocalInnerTubeClient
     * searches get an extra coroutine timeout, so a slow fallback can take up to these limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    suspend fun getBaseUrl(): String = ""

    suspend fun getRecommendations(
        artist: String,
        title: String,
        videoId: String? = null,
        limit: Int = 20
    ): List<Track> = withContext(Dispatchers.IO) {
        // Ids may carry a "yt_" prefix that LocalInnerTubeClient does not take, so "yt_abc123"
        // becomes "abc123"; a null id becomes an empty string rather than skipping the call.
        val cleanVid = videoId?.removePrefix("yt_") ?: ""
        val recs = LocalInnerTubeClient.getRecommendations(cleanVid, artist, title, limit)
        if (recs.isNotEmpty()) {
            recs
        } else {
            // An empty recommendation list falls back to a plain search on "artist title" with the
            // same limit; exceptions from either LocalInnerTubeClient call are not caught here and
            // reach the caller.
            LocalInnerTubeClient.searchTracks("$artist $title", limit)
        }
    }

    suspend fun getRadioRecommendations(
        artist: String,
        title: String,
        videoId: String? = null,
        limit: Int = 20
    ): List<Track> = getRecommendations(artist, title, videoId, limit)

    /**
     * A call with only artist and title resolves to this overload rather than the defaulted one,
     * because Kotlin prefers a candidate that needs no default arguments; both end with a null
     * video id and a limit of 20.
     */
    suspend fun getRadioRecommendations(artist: String, title: String): List<Track> {
        return getRecommendations(artist, title, null, 20)
    }

    /**
     * Only reports whether a stream URL could be resolved; the URL itself is dropped, a null or
     * empty result gives false, and any exception also gives false.
     */
    suspend fun prefetchNext(artist: String, title: String, duration: Int, videoId: String? = null): Boolean = withContext(Dispatchers.IO) {
        try {
            val cleanVid = videoId?.removePrefix("yt_") ?: ""
            val url = LocalInnerTubeClient.resolveStreamUrl(cleanVid, artist, title, duration)
            url != null && url.isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    suspend fun getTrending(): List<Track> = withContext(Dispatchers.IO) {
        var topHits: List<Track> = emptyList()
        try {
            // withTimeoutOrNull returns null once 4000 ms pass, which becomes an empty list, so a
            // slow primary search moves on to the fallback instead of failing.
            topHits = withTimeoutOrNull(4000L) {
                LocalInnerTubeClient.searchTracks("Top Hits 2025 Canciones", 30)
            } ?: emptyList()
        } catch (e: Exception) {
            // Ignored
        }
        
        if (topHits.isNotEmpty()) {
            return@withContext topHits
        }

        try {
            // The RSS feed has a different shape from the search API, which is why it goes through
            // parseItunesRssJson rather than parseItunesJson.
            val fallbackUrl = "https://itunes.apple.com/us/rss/topsongs/limit=30/json"
            val request = Request.Builder()
                .url(fallbackUrl)
                .header("User-Agent", "Evlerix-Android/2.0.0 (Linux; Android)")
                .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // A missing body becomes an empty string, which the parser turns into an empty
                // list, so the request falls through to the empty result.
                val bodyStr = response.body?.string() ?: ""
                val tracks = parseItunesRssJson(bodyStr)
                if (tracks.isNotEmpty()) {
                    return@withContext tracks
                }
            }
            response.close()
        } catch (e: Exception) {
            // Ignored
        }

        // Reached when both sources return nothing or throw.
        emptyList()
    }

    suspend fun search(query: String, limit: Int = 30): List<Track> = withContext(Dispatchers.IO) {
        val cleanQuery = query.trim()
        // A blank query returns at once without any network request.
        if (cleanQuery.isEmpty()) return@withContext emptyList()
        
        var results: List<Track> = emptyList()
        try {
            results = withTimeoutOrNull(4000L) {
                LocalInnerTubeClient.searchTracks(cleanQuery, limit)
            } ?: emptyList()
        } catch (e: Exception) {
            // Ignored
        }
        
        if (results.isNotEmpty()) {
            return@withContext results
        }

        try {
            // Uri.encode escapes the query for the URL, so "daft punk" is sent as "daft%20punk".
            val encodedQuery = Uri.encode(cleanQuery)
            val fallbackUrl = "https://itunes.apple.com/search?term=$encodedQuery&media=music&entity=song&limit=$limit"
            val request = Request.Builder()
                .url(fallbackUrl)
                .header("User-Agent", "Evlerix-Android/2.0.0 (Linux; Android)")
                .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val bodyStr = response.body?.string() ?: ""
                val tracks = parseItunesJson(bodyStr, "")
                if (tracks.isNotEmpty()) {
                    return@withContext tracks
                }
            }
            response.close()
        } catch (e: Exception) {
            // Ignored
        }

        emptyList()
    }

    /**
     * The result pairs an Artist with the same track list that is also stored as its topTracks in
     * the iTunes branch, so callers can use either.
     */
    suspend fun getArtistProfile(artistName: String): Pair<Artist, List<Track>> = withContext(Dispatchers.IO) {
        val cleanArtist = artistName.trim()
        if (cleanArtist.isEmpty()) {
            // An empty or all-space name yields an Artist with empty id and name and no tracks,
            // with no lookup made.
            return@withContext Pair(Artist("", ""), emptyList())
        }

        val ytArtist = LocalInnerTubeClient.getArtistDetails(cleanArtist)
        // The LocalInnerTubeClient result is accepted only when it carries tracks; an artist with
        // no tracks counts as a miss and goes to iTunes, and an exception from this call is not
        // caught.
        if (ytArtist.second.isNotEmpty()) {
            return@withContext ytArtist
        }

        try {
            val encodedName = Uri.encode(cleanArtist)
            val fallbackUrl = "https://itunes.apple.com/search?term=$encodedName&media=music&entity=song&limit=25"
            val request = Request.Builder()
                .url(fallbackUrl)
                .header("User-Agent", "Evlerix-Android/2.0.0 (Linux; Android)")
                .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val bodyStr = response.body?.string() ?: ""
                val tracks = parseItunesJson(bodyStr, "")
                if (tracks.isNotEmpty()) {
                    // The avatar is the artwork of the first track that has one, and the display
                    // name comes from the first track's artist field, while the id stays the
                    // trimmed input.
                    val avatarUrl = tracks.firstOrNull { it.artworkUrl.isNotEmpty() }?.artworkUrl ?: ""
                    val resolvedArtistName = tracks.firstOrNull()?.artist ?: cleanArtist
                    return@withContext Pair(
                        Artist(
                            id = cleanArtist,
                            name = resolvedArtistName,
                            artworkUrl = avatarUrl,
                            bio = "Catálogo oficial disponible en Evlerix.",
                            topTracks = tracks
                        ),
                        tracks
                    )
                }
            }
            response.close()
        } catch (e: Exception) {
            // Ignored
        }

        // Placeholder used when every source fails: the trimmed name serves as both id and name,
        // with no tracks.
        Pair(Artist(cleanArtist, cleanArtist), emptyList())
    }

    /**
     * Reads the iTunes search response; an exception partway through stops the loop but still
     * returns the tracks already added, because the catch falls through to the final return.
     */
    internal fun parseItunesJson(jsonStr: String, base: String): List<Track> {
        val tracks = mutableListOf<Track>()
        try {
            val root = gson.fromJson(jsonStr, JsonObject::class.java) ?: return emptyList()
            val results = root.getAsJsonArray("results") ?: return emptyList()
            for (item in results) {
                if (item.isJsonObject) {
                    val obj = item.asJsonObject
                    // The id is read as a Long before being turned into text, so a numeric trackId
                    // prints as plain digits; a non-numeric trackId throws and ends parsing early.
                    val trackIdRaw = obj.primitiveOrNull("trackId")?.asLong?.toString() ?: ""
                    val trackName = obj.primitiveOrNull("trackName")?.asString ?: ""
                    val artistName = obj.primitiveOrNull("artistName")?.asString ?: ""
                    val collectionName = obj.primitiveOrNull("collectionName")?.asString ?: ""
                    // Missing fields default to empty text, and a missing trackTimeMillis gives a
                    // duration of 0.
                    val trackTimeMillis = obj.primitiveOrNull("trackTimeMillis")?.asLong ?: 0L
                    val artworkUrl100 = obj.primitiveOrNull("artworkUrl100")?.asString ?: ""
                    // iTunes encodes the artwork size in the URL, so ".../100x100bb.jpg" becomes
                    // ".../600x600bb.jpg" for a larger image; URLs without that token stay
                    // unchanged.
                    val artworkUrlBig = artworkUrl100.replace("100x100bb", "600x600bb")
                    val previewUrl = obj.primitiveOrNull("previewUrl")?.asString ?: ""
                    val genre = obj.primitiveOrNull("primaryGenreName")?.asString ?: ""

                    // Entries lacking a track name or artist are skipped entirely.
                    if (trackName.isNotEmpty() && artistName.isNotEmpty()) {
                        // Without a trackId the id becomes "artist_title", e.g. "Adele_Hello", so
                        // two such tracks with the same artist and title share an id.
                        val cleanId = if (trackIdRaw.isNotEmpty()) "itunes_$trackIdRaw" else "${artistName}_$trackName"
                        tracks.add(
                            Track(
                                id = cleanId,
                                title = trackName,
                                artist = artistName,
                                album = collectionName,
                                durationMs = trackTimeMillis,
                                artworkUrl = artworkUrlBig,
                                streamUrl = "",
                                previewUrl = previewUrl,
                                source = "online_catalog",
                                genre = genre,
                                sourceId = "itunes",
                                sourceTrackId = trackIdRaw,
                                playbackMode = "DIRECT_STREAM",
                                badgeText = "[Catálogo Online]"
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        return tracks
    }

    /**
     * Reads the iTunes top-songs RSS feed, whose values sit under "label" keys inside nested
     * objects; as in parseItunesJson, an exception keeps the tracks parsed so far.
     */
    private fun parseItunesRssJson(jsonStr: String): List<Track> {
        val tracks = mutableListOf<Track>()
        try {
            val root = gson.fromJson(jsonStr, JsonObject::class.java) ?: return emptyList()
            val feed = root.getAsJsonObject("feed") ?: return emptyList()
            val entryArray = feed.getAsJsonArray("entry") ?: return emptyList()
            
            for (entry in entryArray) {
                if (entry.isJsonObject) {
                    val obj = entry.asJsonObject
                    
                    // Title and Artist
                    val nameNode = obj.getAsJsonObject("im:name")
                    val trackName = nameNode?.get("label")?.asString ?: ""
                    
                    val artistNode = obj.getAsJsonObject("im:artist")
                    val artistName = artistNode?.get("label")?.asString ?: ""
                    
                    // Artwork (last listed image, upscaled to 600x600)
                    val imageArray = obj.getAsJsonArray("im:image")
                    // Only the last listed image is used, and three known size tokens are all
                    // rewritten to 600x600bb so any of them upscales.
                    val artworkUrlRaw = imageArray?.lastOrNull()?.asJsonObject?.get("label")?.asString ?: ""
                    val artworkUrlBig = artworkUrlRaw.replace("170x170bb", "600x600bb")
                        .replace("55x55bb", "600x600bb")
                        .replace("60x60bb", "600x600bb")
                    
                    // Track Id
                    val idNode = obj.getAsJsonObject("id")
                    val attrNode = idNode?.getAsJsonObject("attributes")
                    // The feed keeps the numeric track id in the attributes of the "id" node
                    // rather than in a top-level field.
                    val trackIdRaw = attrNode?.get("im:id")?.asString ?: ""
                    
                    // Genre category
                    val catNode = obj.getAsJsonObject("category")
                    val catAttr = catNode?.getAsJsonObject("attributes")
                    val genre = catAttr?.get("label")?.asString ?: ""

                    if (trackName.isNotEmpty() && artistName.isNotEmpty()) {
                        // Unlike parseItunesJson, the id fallback keeps the "itunes_" prefix,
                        // giving "itunes_artist_title".
                        val cleanId = if (trackIdRaw.isNotEmpty()) {
                            "itunes_$trackIdRaw"
                        } else {
                            "itunes_${artistName}_$trackName"
                        }

                        tracks.add(
                            Track(
                                id = cleanId,
                                title = trackName,
                                artist = artistName,
                                album = "",
                                durationMs = 210000L, // default standard track length (3.5 minutes)
                                artworkUrl = artworkUrlBig,
                                streamUrl = "",
                                previewUrl = "",
                                source = "online_catalog",
                                genre = genre,
                                sourceId = "itunes",
                                sourceTrackId = trackIdRaw,
                                canonicalUri = "https://music.apple.com",
                                playbackMode = "DIRECT_STREAM",
                                badgeText = "[Catálogo Online]"
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        return tracks
    }

    /**
     * Prefers synced lyrics, but only when parseLrc finds at least one timestamped line; otherwise
     * plain lyrics are used with every line at time 0, and null means neither field held usable
     * text.
     */
    private fun parseLrclibJson(jsonStr: String): Lyrics? {
        try {
            val json = gson.fromJson(jsonStr, JsonObject::class.java) ?: return null
            val synced = json.primitiveOrNull("syncedLyrics")?.asString
            val plain = json.primitiveOrNull("plainLyrics")?.asString

            if (!synced.isNullOrEmpty()) {
                val syncedLines = parseLrc(synced)
                if (syncedLines.isNotEmpty()) {
                    return Lyrics(isSynced = true, lines = syncedLines)
                }
            }
            if (!plain.isNullOrEmpty()) {
                // Plain lyrics are split on newlines, trimmed, and blank lines dropped, so stanza
                // breaks are lost.
                val plainLines = plain.split("\n")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .map { LyricLine(0L, it) }
                if (plainLines.isNotEmpty()) {
                    return Lyrics(isSynced = false, lines = plainLines)
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        return null
    }

    /**
     * Returns lines ordered by time; sortedBy is stable, so lines that share a timestamp keep
     * their file order.
     */
    private fun parseLrc(lrc: String): List<LyricLine> {
        val lines = mutableListOf<LyricLine>()
        // The whole trimmed line must match one leading tag of two-digit minutes, two-digit
        // seconds and two or three fraction digits; metadata tags such as "[ar:Name]" and untagged
        // lines are dropped, and any later tags on the same line stay in the text.
        val pattern = Pattern.compile("\\[(\\d{2}):(\\d{2})\\.(\\d{2,3})\\](.*)")
        val lrcLines = lrc.split("\n")
        for (lineRaw in lrcLines) {
            val line = lineRaw.trim()
            val matcher = pattern.matcher(line)
            if (matcher.matches()) {
                val minutes = matcher.group(1)?.toLongOrNull() ?: 0L
                val seconds = matcher.group(2)?.toLongOrNull() ?: 0L
                var ms = matcher.group(3)?.toLongOrNull() ?: 0L
                // If length is 2 it means it is in hundredths of a second
                if ((matcher.group(3)?.length ?: 0) == 2) {
                    ms *= 10
                }
                // For "[01:02.50] hi" the fraction 50 becomes 500 ms, so (1*60+2)*1000+500 gives
                // 62500; "[01:02.500]" gives the same 62500.
                val timeMs = (minutes * 60 + seconds) * 1000 + ms
                val text = matcher.group(4)?.trim() ?: ""
                lines.add(LyricLine(timeMs, text))
            }
        }
        return lines.sortedBy { it.timeMs }
    }

    /**
     * Strips featuring, "with", "official" and remaster notes so the title sent to LRCLIB matches
     * its catalog; "Song (feat. X) - Remastered" loses " (feat. X)" first and then " -
     * Remastered", leaving "Song".
     */
    private fun cleanSongTitle(raw: String): String {
        var cleaned = raw
        cleaned = cleaned.replace(Regex("(?i)\\s*\\(feat\\.[^)]*\\)"), "")
        cleaned = cleaned.replace(Regex("(?i)\\s*\\[feat\\.[^]]*\\]"), "")
        cleaned = cleaned.replace(Regex("(?i)\\s*\\(with[^)]*\\)"), "")
        cleaned = cleaned.replace(Regex("(?i)\\s*\\(official[^)]*\\)"), "")
        cleaned = cleaned.replace(Regex("(?i)\\s*\\(remaster(ed)?\\)"), "")
        cleaned = cleaned.replace(Regex("(?i)\\s*-\\s*remaster(ed)?"), "")
        cleaned = cleaned.replace(Regex("(?i)\\s*-\\s*single\\s*version"), "")
        return cleaned.trim()
    }

    private fun cleanArtistName(raw: String): String {
        // Keeps the text before the first "feat.", "ft.", "&" or comma, so "Artist feat. Guest"
        // gives "Artist"; if that first piece is empty, as for ", X", the whole trimmed input is
        // used instead.
        return raw.split(Regex("(?i)\\s*(feat\\.|ft\\.|&|,)\\s*")).firstOrNull()?.trim()?.ifEmpty { raw.trim() } ?: raw.trim()
    }
    
    suspend fun getLyrics(title: String, artist: String, durationSeconds: Long = 0L): Lyrics? = withContext(Dispatchers.IO) {
        val cleanTitle = cleanSongTitle(title)
        val cleanArtist = cleanArtistName(artist)
        // The duration is added only when positive, so an unknown duration of 0 leaves the exact
        // lookup to match on title and artist alone.
        val durParam = if (durationSeconds > 0) "&duration=$durationSeconds" else ""

        // 1. Try LRCLIB exact search
        try {
            val urlStr = "https://lrclib.net/api/get?track_name=${Uri.encode(cleanTitle)}&artist_name=${Uri.encode(cleanArtist)}$durParam"
            val request = Request.Builder()
                .url(urlStr)
                .header("User-Agent", "Evlerix-Android/2.0.0 (https://player.example)")
                .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val bodyStr = response.body?.string() ?: ""
                val lyrics = parseLrclibJson(bodyStr)
                if (lyrics != null) {
                    return@withContext lyrics
                }
            }
            response.close()
        } catch (e: Exception) {
            // Ignored
        }

        // 2. Try LRCLIB search with best candidate duration match
        try {
            // Trimming keeps an empty artist from leaving a trailing space in the query.
            val query = "$cleanTitle $cleanArtist".trim()
            val searchUrl = "https://lrclib.net/api/search?q=${Uri.encode(query)}"
            val request = Request.Builder()
                .url(searchUrl)
                .header("User-Agent", "Evlerix-Android/2.0.0 (https://player.example)")
                .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val bodyStr = response.body?.string() ?: ""
                val results = gson.fromJson(bodyStr, JsonArray::class.java)
                if (results != null && results.size() > 0) {
                    var bestMatch: Lyrics? = null
                    // Starts at Long.MAX_VALUE so the first candidate with a known duration always
                    // wins the first comparison.
                    var minDiff = Long.MAX_VALUE

                    for (item in results) {
                        if (item.isJsonObject) {
                            val obj = item.asJsonObject
                            // LRCLIB durations may have fractions, and truncation turns 203.9 into
                            // 203 before comparing.
                            val candidateDur = obj.primitiveOrNull("duration")?.asDouble?.toLong() ?: 0L
                            // Each candidate is serialized back to text so it can reuse
                            // parseLrclibJson, the same parser used for the exact lookup.
                            val jsonStr = item.toString()
                            val lyrics = parseLrclibJson(jsonStr)
                            if (lyrics != null && lyrics.lines.isNotEmpty()) {
                                // With a known target, the closest duration wins and ties keep the
                                // earlier result; a duration-less candidate only fills an empty
                                // slot and can still be replaced later. For a target of 200 and
                                // candidates of 0, 195 and 203 seconds, the picks go 0, then 195
                                // (diff 5), then 203 (diff 3).
                                if (durationSeconds > 0 && candidateDur > 0) {
                                    val diff = Math.abs(candidateDur - durationSeconds)
                                    if (diff < minDiff) {
                                        minDiff = diff
                                        bestMatch = lyrics
                                    }
                                } else if (bestMatch == null) {
                                    bestMatch = lyrics
                                }
                            }
                        }
                    }
                    if (bestMatch != null) {
                        return@withContext bestMatch
                    }
                }
            }
            response.close()
        } catch (e: Exception) {
            // Ignored
        }

        // Null when neither the exact lookup nor the search produced parsable lyrics.
        return@withContext null
    }

    /**
     * Treats the text as synced when any line carries a valid timestamp tag; otherwise lines
     * starting with "[" are dropped as tags and the rest become plain lines at time 0, and null
     * means nothing was left.
     */
    fun parseLrcText(lrcText: String, title: String = "", artist: String = ""): Lyrics? {
        val parsedLines = parseLrc(lrcText)
        if (parsedLines.isNotEmpty()) {
            return Lyrics(isSynced = true, lines = parsedLines)
        }
        
        val plainLines = lrcText.split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("[") }
            .map { LyricLine(0L, it) }
            
        if (plainLines.isNotEmpty()) {
            return Lyrics(isSynced = false, lines = plainLines)
        }
        
        return null
    }

    fun resolveStreamUrl(base: String, id: String, artist: String, title: String): String {
        // Passes artist, title, a zero duration and the id to AudioStreamResolver.buildStreamUrl
        // and returns its result unchanged.
        return AudioStreamResolver.buildStreamUrl(artist, title, 0L, id)
    }

    suspend fun pushUserSync(data: UserSyncData): SyncServerResponse? = withContext(Dispatchers.IO) {
        return@withContext null
    }

    suspend fun fetchUserSync(email: String): SyncServerResponse? = withContext(Dispatchers.IO) {
        return@withContext null
    }
}

/** The named field when it holds a string, number or boolean; a JSON null or a nested value reads as absent. */
internal fun JsonObject.primitiveOrNull(name: String): JsonPrimitive? = get(name) as? JsonPrimitive
