/*
 * Supplies the app's music source layer with online catalog tracks. Search, trending and artist
 * lookups first try the InnerTube client, and search and trending fall back to an iTunes HTTP
 * endpoint when that returns nothing, throws, or passes the 8000 ms timeout. Two private parsers
 * turn iTunes Search API results and Top Songs RSS entries into Track objects, with upscaled cover
 * art and a stream URL built by AudioStreamResolver. At playback, resolveStream asks
 * AudioStreamResolver for an audio URL using title, artist, duration and, when one passes its
 * check, a video id. All network work runs on Dispatchers.IO.
 */
package com.evlerix.app.data.source

import android.net.Uri
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.remote.primitiveOrNull
import com.evlerix.app.data.remote.getArtistDetails
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Online Catalog Source (Direct Streaming Adapter).
 * - Performs search and Trending queries through the InnerTube client, falling back to the
 *   iTunes Search API and the iTunes Top Songs RSS feed.
 * - Maps cover art to 600x600bb.
 */
class OnlineCatalogSourceAdapter(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
) : MusicSourceAdapter {

    /**
     * One Gson instance is shared by both parsers rather than created per response.
     */
    private val gson = Gson()

    /**
     * The sourceId "itunes" is the same value both iTunes parsers stamp on each Track they build.
     */
    override val metadata = SourceMetadata(
        sourceId = "itunes",
        displayName = "Catálogo Online",
        description = "Catálogo oficial global con reproducción nativa y autónoma de canciones completas",
        badgeText = "[Catálogo Online]",
        playbackMode = PlaybackMode.DIRECT_STREAM,
        capabilities = SourceCapabilities()
    )

    /**
     * No network probe is made, so callers learn of outages only from empty results.
     */
    override suspend fun isAvailable(): Boolean = true

    override suspend fun search(query: String, limit: Int): List<Track> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // A blank or whitespace-only query returns an empty list without any network call.
        if (q.isEmpty()) return@withContext emptyList()

        // Strategy 1: Search through the InnerTube client
        try {
            // A timeout yields null, which becomes an empty list. An empty InnerTube result is
            // therefore treated like a failure and falls through to iTunes.
            val nativeTracks = kotlinx.coroutines.withTimeoutOrNull(8000) {
                com.evlerix.app.data.remote.LocalInnerTubeClient.searchTracks(q, limit)
            } ?: emptyList()
            if (nativeTracks.isNotEmpty()) return@withContext nativeTracks
        } catch (e: Exception) {
            // Fall back to the iTunes Search API
        }

        // Strategy 2: iTunes Search API
        try {
            // Percent-encoding keeps spaces and '&' in the query from breaking the URL. The limit
            // is inserted as given.
            val encodedQ = Uri.encode(q)
            val url = "https://itunes.apple.com/search?term=$encodedQ&media=music&entity=song&limit=$limit"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Evlerix-Android/2.0.0 (Linux; Android)")
                .build()

            // execute() blocks, which is why the whole method runs on the IO dispatcher. On
            // success the body is consumed by string(); otherwise it is closed explicitly below.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                // A successful response returns whatever the parser produced, even an empty list.
                return@withContext parseItunesJson(body)
            }
            response.close()
        } catch (e: Exception) {}

        // Reached only when neither strategy returned tracks.
        emptyList()
    }

    override suspend fun getTrending(limit: Int): List<Track> = withContext(Dispatchers.IO) {
        // Strategy 1: Use LocalInnerTubeClient to fetch top hits
        try {
            val nativeTracks = kotlinx.coroutines.withTimeoutOrNull(8000) {
                // Trending from InnerTube is a fixed search query, not a chart endpoint, and is
                // capped by the same limit.
                com.evlerix.app.data.remote.LocalInnerTubeClient.searchTracks("Top Hits 2025", limit)
            } ?: emptyList()
            if (nativeTracks.isNotEmpty()) return@withContext nativeTracks
        } catch (e: Exception) {
            // Fallback to official iTunes Topsongs RSS
        }

        // Strategy 2: iTunes US Top Songs RSS feed
        try {
            // The US storefront is used, and the limit goes into the path rather than a query
            // parameter.
            val rssUrl = "https://itunes.apple.com/us/rss/topsongs/limit=$limit/json"
            val request = Request.Builder()
                .url(rssUrl)
                .header("User-Agent", "Evlerix-Android/2.0.0 (Linux; Android)")
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                val top = parseItunesRssJson(body)
                // Unlike search, an empty parse here falls through to the final empty list. The
                // outcome is the same, but it reads differently.
                if (top.isNotEmpty()) return@withContext top
            }
            response.close()
        } catch (e: Exception) {}

        emptyList()
    }

    override suspend fun resolveStream(track: Track): StreamResolutionResult = withContext(Dispatchers.IO) {
        // The video id comes from sourceTrackId first, then id, but only if one passes the
        // YouTube id check. iTunes tracks carry numeric ids, so they usually pass null, and
        // resolution relies on title, artist and duration.
        val videoId = if (AudioStreamResolver.isValidYouTubeId(track.sourceTrackId)) {
            track.sourceTrackId
        } else if (AudioStreamResolver.isValidYouTubeId(track.id)) {
            track.id
        } else null
        
        // A null videoId leaves AudioStreamResolver to match by title, artist and duration. An
        // empty string signals failure.
        val url = AudioStreamResolver.resolveStream(
            track.title,
            track.artist,
            videoId,
            track.durationMs
        )
        // canonicalUri is passed on only on success. The failure result carries a user-facing
        // message and a null streamUrl.
        if (url.isNotEmpty()) {
            StreamResolutionResult(
                streamUrl = url,
                canonicalUri = track.canonicalUri,
                playbackMode = PlaybackMode.DIRECT_STREAM
            )
        } else {
            StreamResolutionResult(
                streamUrl = null,
                playbackMode = PlaybackMode.DIRECT_STREAM,
                errorMessage = "No se pudo obtener el audio para '${track.title}'"
            )
        }
    }

    override suspend fun getArtistTracks(artistName: String, limit: Int): List<Track> = withContext(Dispatchers.IO) {
        // Only the track list of the returned pair is used.
        val (_, tracks) = com.evlerix.app.data.remote.LocalInnerTubeClient.getArtistDetails(artistName)
        if (tracks.isNotEmpty()) {
            // The details page may return more than requested, so it is cut to limit. An empty
            // page re-enters search, with both of its strategies.
            tracks.take(limit)
        } else {
            // Query search with artist name if details page yielded nothing
            search(artistName, limit)
        }
    }

    private fun parseItunesJson(jsonStr: String): List<Track> {
        val list = mutableListOf<Track>()
        try {
            // An empty body makes fromJson return null. A parse error anywhere is swallowed by the
            // catch, returning the tracks added before it.
            val root = gson.fromJson(jsonStr, JsonObject::class.java) ?: return emptyList()
            val results = root.getAsJsonArray("results") ?: return emptyList()

            for (elem in results) {
                if (!elem.isJsonObject) continue
                val obj = elem.asJsonObject
                // The numeric trackId is read as a Long and stored as text. If it is missing, it
                // becomes "".
                val trackId = obj.primitiveOrNull("trackId")?.asLong?.toString() ?: ""
                val title = obj.primitiveOrNull("trackName")?.asString ?: ""
                val artist = obj.primitiveOrNull("artistName")?.asString ?: ""
                val album = obj.primitiveOrNull("collectionName")?.asString ?: ""
                val artwork100 = obj.primitiveOrNull("artworkUrl100")?.asString ?: ""
                
                // Upscale cover art to 600x600bb
                val cleanArtwork = artwork100.replace("100x100bb", "600x600bb")
                val genre = obj.primitiveOrNull("primaryGenreName")?.asString ?: ""
                
                // Fall back to 3.5 minutes when the duration is missing
                val trackTimeMillis = obj.primitiveOrNull("trackTimeMillis")?.asLong ?: 0L
                val realDurationMs = if (trackTimeMillis > 0) trackTimeMillis else 210000L

                // Entries without a title or artist are skipped. The 210000 ms fallback duration
                // goes to both the stream URL and the Track, so they agree.
                if (title.isNotEmpty() && artist.isNotEmpty()) {
                    // Build the direct stream URL
                    val directStream = AudioStreamResolver.buildStreamUrl(
                        artist = artist,
                        title = title,
                        expectedDurationMs = realDurationMs,
                        videoIdOrTrackId = trackId
                    )

                    // Strip the source tag from the title
                    val cleanTitle = title.replace(Regex("""\[Catálogo Online\]""", RegexOption.IGNORE_CASE), "").trim()

                    // For trackId 12345, the id becomes "itunes_12345" and sourceTrackId "12345".
                    // Without a trackId, the id is "artist_title" with no prefix, unlike the RSS
                    // parser. A title that is empty after stripping keeps its raw form.
                    list.add(Track(
                        id = if (trackId.isNotEmpty()) "itunes_$trackId" else "${artist}_${title}",
                        title = if (cleanTitle.isEmpty()) title else cleanTitle,
                        artist = artist,
                        album = album,
                        durationMs = realDurationMs,
                        artworkUrl = cleanArtwork,
                        streamUrl = directStream,
                        sourceId = "itunes",
                        genre = genre,
                        sourceTrackId = trackId,
                        canonicalUri = "https://music.apple.com",
                        playbackMode = "DIRECT_STREAM",
                        badgeText = "[Catálogo Online]"
                    ))
                }
            }
        } catch (e: Exception) {}
        return list
    }

    private fun parseItunesRssJson(jsonStr: String): List<Track> {
        val list = mutableListOf<Track>()
        try {
            val root = gson.fromJson(jsonStr, JsonObject::class.java) ?: return emptyList()
            // Each RSS entry wraps its values in objects holding a "label" field. A field of the
            // wrong JSON type throws and ends parsing through the catch.
            val feed = root.getAsJsonObject("feed") ?: return emptyList()
            val entries = feed.getAsJsonArray("entry") ?: return emptyList()

            for (elem in entries) {
                if (!elem.isJsonObject) continue
                val obj = elem.asJsonObject
                val title = obj.getAsJsonObject("im:name")?.get("label")?.asString ?: ""
                val artist = obj.getAsJsonObject("im:artist")?.get("label")?.asString ?: ""
                // Only the last image in im:image is used; an empty array gives no artwork.
                val artworkRaw = obj.getAsJsonArray("im:image")?.lastOrNull()?.asJsonObject
                    ?.get("label")?.asString ?: ""
                // Only the three listed size tokens are rewritten, so "…/170x170bb.png" becomes
                // "…/600x600bb.png". Any other size is left unchanged.
                var cleanArtwork = artworkRaw.replace("170x170bb", "600x600bb")
                    .replace("55x55bb", "600x600bb")
                    .replace("60x60bb", "600x600bb")
                // The track id sits under id.attributes["im:id"], and the genre under
                // category.attributes.label.
                val trackId = obj.getAsJsonObject("id")?.getAsJsonObject("attributes")
                    ?.get("im:id")?.asString ?: ""
                val category = obj.getAsJsonObject("category")?.getAsJsonObject("attributes")
                    ?.get("label")?.asString ?: ""

                if (title.isNotEmpty() && artist.isNotEmpty()) {
                    // The feed carries no duration, so a fixed 210000 ms is used for both the
                    // stream URL and the Track.
                    val directStream = AudioStreamResolver.buildStreamUrl(
                        artist = artist,
                        title = title,
                        expectedDurationMs = 210000L, // Default 3.5 minutes
                        videoIdOrTrackId = trackId
                    )

                    // The fallback id keeps the "itunes_" prefix. The album stays empty because no
                    // album field is read, and the title is not stripped of the source tag.
                    list.add(Track(
                        id = if (trackId.isNotEmpty()) "itunes_$trackId" else "itunes_${artist}_${title}",
                        title = title,
                        artist = artist,
                        album = "",
                        durationMs = 210000L,
                        artworkUrl = cleanArtwork,
                        streamUrl = directStream,
                        sourceId = "itunes",
                        genre = category,
                        sourceTrackId = trackId,
                        canonicalUri = "https://music.apple.com",
                        playbackMode = "DIRECT_STREAM",
                        badgeText = "[Catálogo Online]"
                    ))
                }
            }
        } catch (e: Exception) {}
        return list
    }
}
