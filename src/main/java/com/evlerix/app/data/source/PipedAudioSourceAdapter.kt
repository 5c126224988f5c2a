/*
 * Searches for music through a fixed list of public Piped API hosts. The calls run on the IO
 * dispatcher and try each host in turn until one returns a body that parses into at least one
 * track. Search, trending and artist lookups all share this request-and-parse path and the same
 * OkHttp client and Gson instance. Tracks are keyed by the video id taken from each item's
 * relative url. Playback is settled later, when resolveStream passes the title, artist, duration
 * and a validated id to AudioStreamResolver and wraps the url it returns, or an error.
 */
package com.evlerix.app.data.source

import android.net.Uri
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.remote.primitiveOrNull
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Adapter que usa instancias públicas de la API de Piped para buscar música.
 * El audio se resuelve mediante AudioStreamResolver.
 */
class PipedAudioSourceAdapter(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()
) : MusicSourceAdapter {

    private val gson = Gson()
    /**
     * Order matters: every loop walks these hosts first to last and stops at the first useful
     * answer, so earlier entries are queried most.
     */
    private val publicInstances = listOf(
        "https://pipedapi.ducks.party",
        "https://pipedapi.kavin.rocks",
        "https://api.piped.privacydev.net",
        "https://piped-api.lunar.icu",
        "https://api-piped.mha.fi",
        "https://pipedapi.rivo.cc"
    )

    /**
     * The sourceId here matches the sourceId written onto every parsed Track.
     */
    override val metadata = SourceMetadata(
        sourceId = "piped",
        displayName = "Piped Audio",
        description = "Catálogo online con reproducción nativa mediante extractor y proxy",
        badgeText = "[Piped Audio]",
        playbackMode = PlaybackMode.DIRECT_STREAM,
        capabilities = SourceCapabilities()
    )

    /**
     * Contacts no host, so an outage only shows up as empty results from search or getTrending.
     */
    override suspend fun isAvailable(): Boolean = true

    override suspend fun search(query: String, limit: Int): List<Track> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // A blank or whitespace-only query returns an empty list without any request.
        if (q.isEmpty()) return@withContext emptyList()

        // Try public instances in a loop until one succeeds
        for (instance in publicInstances) {
            try {
                // Percent-encodes the trimmed query, for example "a b&c" becomes "a%20b%26c", so
                // spaces and ampersands stay inside the q parameter.
                val encodedQ = Uri.encode(q)
                val url = "${instance}/search?q=$encodedQ&filter=music_songs"
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Evlerix-Android/1.0")
                    .build()

                // execute() blocks the thread, which is why the whole body runs under
                // Dispatchers.IO; each host is bounded by the 4-second connect and read timeouts.
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val bodyString = response.body?.string() ?: ""
                    val tracks = parsePipedSearchJson(bodyString, instance)
                    // A host that answers but yields no tracks counts as a miss and the next host
                    // is tried; the limit is applied only after the whole page is parsed, so a
                    // limit of 0 returns an empty list.
                    if (tracks.isNotEmpty()) return@withContext tracks.take(limit)
                }
                response.close()
            } catch (e: Exception) {
                // Instance failed, try the next one
            }
        }
        // Reached only when every host threw, answered with an error status or produced no tracks.
        emptyList()
    }

    override suspend fun getTrending(limit: Int): List<Track> = withContext(Dispatchers.IO) {
        for (instance in publicInstances) {
            try {
                // Trending is a search with the fixed, already-encoded query "top hits", parsed
                // the same way as search.
                val url = "${instance}/search?q=top%20hits&filter=music_songs"
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Evlerix-Android/1.0")
                    .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val bodyString = response.body?.string() ?: ""
                    val tracks = parsePipedSearchJson(bodyString, instance)
                    if (tracks.isNotEmpty()) return@withContext tracks.take(limit)
                }
                response.close()
            } catch (e: Exception) {
                // Ignore
            }
        }
        emptyList()
    }

    override suspend fun resolveStream(track: Track): StreamResolutionResult = withContext(Dispatchers.IO) {
        // Prefers the stored id; otherwise it cuts one from the canonical URI, e.g.
        // ".../watch?v=abc&t=5" gives "abc", and a URI without "watch?v=" gives "".
        val videoId = track.sourceTrackId.ifEmpty {
            track.canonicalUri.substringAfterLast("watch?v=", "").substringBefore("&")
        }
        
        // An id that fails validation is passed as null, so the resolver works from title, artist
        // and expected duration alone.
        val audioUrl = AudioStreamResolver.resolveStream(
            title = track.title,
            artist = track.artist,
            videoId = videoId.takeIf { AudioStreamResolver.isValidYouTubeId(it) },
            expectedDurationMs = track.durationMs
        )

        // The resolver signals failure with an empty string; the result then has a null streamUrl
        // and a message that names the track title.
        if (audioUrl.isNotEmpty()) {
            StreamResolutionResult(
                streamUrl = audioUrl,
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
        // Artist tracks are an ordinary search on the artist name, with the same host fallback and
        // limit.
        search(artistName, limit)
    }

    private fun parsePipedSearchJson(jsonStr: String, instance: String): List<Track> {
        val tracks = mutableListOf<Track>()
        try {
            // An empty body parses to null and yields no tracks; malformed JSON throws and is
            // caught below, returning what was collected so far.
            val rootObj = gson.fromJson(jsonStr, JsonObject::class.java) ?: return emptyList()
            val items = rootObj.getAsJsonArray("items") ?: return emptyList()

            items.forEach { element ->
                if (element.isJsonObject) {
                    val obj = element.asJsonObject
                    val relUrl = obj.primitiveOrNull("url")?.asString ?: ""
                    // For example "/watch?v=abc&list=x" gives "abc"; items whose url lacks
                    // "watch?v=" give "" and are skipped.
                    val videoId = relUrl.substringAfter("watch?v=", "").substringBefore("&")
                    
                    if (videoId.isNotEmpty()) {
                        val title = obj.primitiveOrNull("title")?.asString ?: ""
                        val uploader = obj.primitiveOrNull("uploaderName")?.asString ?: ""
                        val thumbnail = obj.primitiveOrNull("thumbnail")?.asString ?: ""
                        // Seconds become milliseconds, e.g. 215 becomes 215000; a missing duration
                        // becomes 0.
                        val durationSec = obj.primitiveOrNull("duration")?.asLong ?: 0L
                        val durationMs = durationSec * 1000L
                        
                        // Canonical URI points to piped.video
                        val canonical = "https://piped.video/watch?v=$videoId"

                        // Items with an empty title are dropped even when they have a valid id.
                        if (title.isNotEmpty()) {
                            // The "piped_" prefix keeps ids apart from other sources, and
                            // streamUrl stays empty because audio is resolved later.
                            tracks += Track(
                                id = "piped_$videoId",
                                title = title,
                                artist = uploader.ifEmpty { "Artista Piped" },
                                album = "Piped Audio",
                                durationMs = durationMs,
                                artworkUrl = thumbnail,
                                previewUrl = "",
                                streamUrl = "",
                                source = "streaming",
                                localUri = null,
                                canonicalUri = canonical,
                                sourceId = "piped",
                                sourceTrackId = videoId,
                                playbackMode = "DIRECT_STREAM"
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Parse error
        }
        return tracks
    }

    /**
     * Picks the audioStreams entry with the highest bitrate among entries with a non-empty url,
     * and returns null on any exception.
     */
    private fun extractBestAudioStreamUrl(jsonStr: String): String? {
        try {
            val rootObj = gson.fromJson(jsonStr, JsonObject::class.java) ?: return null
            val audioStreams = rootObj.getAsJsonArray("audioStreams") ?: return null

            var bestUrl: String? = null
            var bestBitrate = 0

            audioStreams.forEach { element ->
                if (element.isJsonObject) {
                    val obj = element.asJsonObject
                    val streamUrl = obj.get("url")?.asString ?: ""
                    // A missing bitrate counts as 0 and still qualifies, since bestBitrate starts
                    // at 0; with ">=" ties go to the later entry, e.g. 128000, 160000, 160000
                    // picks the third.
                    val bitrate = obj.get("bitrate")?.asInt ?: 0

                    if (streamUrl.isNotEmpty() && bitrate >= bestBitrate) {
                        bitrate.let { b ->
                            bestBitrate = b
                            bestUrl = streamUrl
                        }
                    }
                }
            }
            // When no entry had a non-empty url, falls back to whatever url the first entry holds.
            return bestUrl ?: audioStreams.firstOrNull()?.asJsonObject?.get("url")?.asString
        } catch (e: Exception) {
            return null
        }
    }
}
