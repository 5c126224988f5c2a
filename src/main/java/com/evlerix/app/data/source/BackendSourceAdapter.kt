/*
 * Turns an HTTP backend into a music source. Search, trending and artist lookups send GET requests
 * to a base URL and turn the JSON reply into Track objects. Playback resolution goes to
 * AudioStreamResolver with that same base URL. Each network method first calls getBaseUrl, which
 * reads the stored preference and, when that value counts as unconfigured, pings a LAN address
 * before settling on the cloud address. Every list reply passes through parseBackendTracksJson.
 * Network and parsing errors caught in the try blocks become empty lists instead of exceptions.
 */
package com.evlerix.app.data.source

import android.net.Uri
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.remote.primitiveOrNull
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fuente que usa el servidor backend de Evlerix (configurable desde Ajustes).
 *
 * La búsqueda pasa por el backend y devuelve streams directos. La URL no es fija:
 * se lee de [UserPreferences.backendUrl]; si no hay una válida se prueba la IP
 * local y, si no responde, la URL en la nube.
 */
class BackendSourceAdapter(
    private val preferences: UserPreferences,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
) : MusicSourceAdapter {

    override val metadata = SourceMetadata(
        sourceId = "backend",
        displayName = "Servidor Evlerix Local",
        description = "Servidor Node.js local de Evlerix (configurable en Ajustes)",
        badgeText = "[Servidor]",
        playbackMode = PlaybackMode.DIRECT_STREAM,
        capabilities = SourceCapabilities(),
        isConfigurable = true
    )

    // Cliente con timeouts cortos para comprobar si el servidor local responde.
    private val fastPingClient = OkHttpClient.Builder()
        .connectTimeout(1500, TimeUnit.MILLISECONDS)
        .readTimeout(1500, TimeUnit.MILLISECONDS)
        .build()

    /**
     * The preference is read again on every call and nothing is cached, so each request without an
     * explicit URL repeats the ping and can wait up to the fast client's 1500 ms connect and read
     * timeouts.
     */
    private suspend fun getBaseUrl(): String = withContext(Dispatchers.IO) {
        // Trimming makes a whitespace-only value count as blank, so it takes the fallback path.
        val configured = preferences.backendUrl.first().trim()
        // Si el usuario configuró explícitamente una URL válida, usarla sin ninguna prueba previa.
        if (configured.isNotBlank()
            && !configured.contains("10.0.2.2")
            && configured != DEFAULT_CLOUD_URL
        ) {
            return@withContext configured
        }
        // Sin URL configurada: probar IP local de desarrollo primero con ping rápido (1500 ms).
        try {
            // The probe calls the real search endpoint with a one-result query. Only a 2xx reply
            // selects the LAN address.
            val ping = Request.Builder()
                .url("${UserPreferences.LOCAL_LAN_URL}/api/search?q=test&limit=1")
                .build()
            // The use block closes the probe response whatever its status.
            fastPingClient.newCall(ping).execute().use { resp ->
                if (resp.isSuccessful) UserPreferences.LOCAL_LAN_URL
                else DEFAULT_CLOUD_URL
            }
        } catch (e: Exception) {
            // Any failure, such as a timeout or a refused connection, falls back to the cloud
            // address. getBaseUrl therefore never returns blank.
            DEFAULT_CLOUD_URL
        }
    }

    companion object {
        private const val DEFAULT_CLOUD_URL = "https://music-backend.example"
    }

    /**
     * These are the same three checks as getBaseUrl, so this returns true only for an explicit
     * URL. A reachable LAN or cloud fallback does not make it true.
     */
    override suspend fun isAvailable(): Boolean {
        val configured = preferences.backendUrl.first().trim()
        return configured.isNotBlank()
            && !configured.contains("10.0.2.2")
            && configured != DEFAULT_CLOUD_URL
    }

    override suspend fun search(query: String, limit: Int): List<Track> {
        return withContext(Dispatchers.IO) {
            val baseUrl = getBaseUrl()
            if (baseUrl.isBlank()) return@withContext emptyList()

            // The base URL is resolved before this check, so a blank query can still cost a ping
            // before it returns empty.
            val cleanQuery = query.trim()
            if (cleanQuery.isEmpty()) return@withContext emptyList()

            try {
                // Uri.encode percent-encodes reserved characters and spaces, so "daft punk"
                // becomes "daft%20punk". The limit is sent unchanged.
                val encodedQ = Uri.encode(cleanQuery)
                val url = "$baseUrl/api/search?q=$encodedQ&limit=$limit"
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Evlerix-Android/1.0")
                    .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // A missing body becomes an empty string. Gson parses that to null, and the
                    // parser then returns an empty list.
                    val body = response.body?.string().orEmpty()
                    return@withContext parseBackendTracksJson(body, baseUrl)
                }
                response.close()
                emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    override suspend fun getTrending(limit: Int): List<Track> {
        return withContext(Dispatchers.IO) {
            val baseUrl = getBaseUrl()
            if (baseUrl.isBlank()) return@withContext emptyList()
            try {
                // This fixed query is encoded by hand because it does not go through Uri.encode.
                val url = "$baseUrl/api/search?q=top%20hits%202024&limit=$limit"
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Evlerix-Android/1.0")
                    .build()

                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    return@withContext parseBackendTracksJson(body, baseUrl)
                }
                response.close()
                emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    override suspend fun resolveStream(track: Track): StreamResolutionResult {
        return withContext(Dispatchers.IO) {
            // The stored id is passed as a video id only when AudioStreamResolver accepts it.
            // Otherwise the resolver gets only the title, artist and duration.
            val streamUrl = AudioStreamResolver.resolveStream(
                title = track.title,
                artist = track.artist,
                videoId = if (AudioStreamResolver.isValidYouTubeId(track.sourceTrackId)) track.sourceTrackId else null,
                expectedDurationMs = track.durationMs,
                customBackendUrl = getBaseUrl()
            )
            // The resolver signals failure with an empty string, not null. The failure result
            // carries an error message and no canonical URI.
            if (streamUrl.isNotEmpty()) {
                StreamResolutionResult(
                    streamUrl = streamUrl,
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
    }

    override suspend fun getArtistTracks(artistName: String, limit: Int): List<Track> {
        return withContext(Dispatchers.IO) {
            val baseUrl = getBaseUrl()
            if (baseUrl.isBlank()) return@withContext emptyList()

            try {
                val encodedName = Uri.encode(artistName)
                // The limit is not sent to this endpoint. It is applied locally after parsing.
                val url = "$baseUrl/api/artist?name=$encodedName"
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    // An empty body gives null here, and the following call then throws. A
                    // "tracks" value that is not an array also throws. The catch turns both into
                    // an empty list.
                    val data = gson.fromJson(body, JsonObject::class.java)
                    val tracksJson = data.getAsJsonArray("tracks")
                    if (tracksJson != null) {
                        // The array is serialized and parsed again so that it reuses the shared
                        // parser. take runs after deduplication, so fewer than limit tracks can
                        // come back.
                        return@withContext parseBackendTracksJson(tracksJson.toString(), baseUrl).take(limit)
                    }
                }
                response.close()
                emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    private val gson = Gson()

    private fun parseBackendTracksJson(jsonStr: String, baseUrl: String): List<Track> {
        val tracks = mutableListOf<Track>()
        // A JSON null or nested value reads as an absent field. Any exception, such as text where
        // a number is expected, stops parsing. The tracks collected so far are still returned,
        // deduplicated.
        try {
            val jsonElement = gson.fromJson(jsonStr, JsonElement::class.java) ?: return emptyList()
            // Besides a bare array, the first array found among the wrapper keys is used, in the
            // order results, tracks, data. Any other shape returns empty.
            val jsonArray = when {
                jsonElement.isJsonArray -> jsonElement.asJsonArray
                jsonElement.isJsonObject -> {
                    val obj = jsonElement.asJsonObject
                    when {
                        obj.has("results") && obj.get("results").isJsonArray -> obj.getAsJsonArray("results")
                        obj.has("tracks") && obj.get("tracks").isJsonArray -> obj.getAsJsonArray("tracks")
                        obj.has("data") && obj.get("data").isJsonArray -> obj.getAsJsonArray("data")
                        else -> return emptyList()
                    }
                }
                else -> return emptyList()
            }

            for (item in jsonArray) {
                // Array entries that are not objects, such as strings or numbers, are skipped
                // silently.
                if (!item.isJsonObject) continue
                val t = item.asJsonObject

                // The first id key present wins. A numeric id such as 123 is read as the string
                // "123".
                val id = t.primitiveOrNull("id")?.asString 
                    ?: t.primitiveOrNull("trackId")?.asString 
                    ?: t.primitiveOrNull("youtubeId")?.asString 
                    ?: t.primitiveOrNull("videoId")?.asString 
                    ?: ""
                val title = t.primitiveOrNull("trackName")?.asString ?: t.primitiveOrNull("title")?.asString ?: ""
                val artist = t.primitiveOrNull("artistName")?.asString ?: t.primitiveOrNull("artist")?.asString ?: ""
                val album = t.primitiveOrNull("collectionName")?.asString ?: t.primitiveOrNull("album")?.asString ?: ""
                // Values under durationMs or trackTimeMillis are taken as milliseconds, and
                // duration as seconds, so "duration": 215 gives 215000. With none present the
                // value is 210000. A present 0 is replaced by 210000 when the Track is built.
                val durationMs = t.primitiveOrNull("durationMs")?.asLong 
                    ?: t.primitiveOrNull("trackTimeMillis")?.asLong 
                    ?: (t.primitiveOrNull("duration")?.asLong?.times(1000)) 
                    ?: 210000L
                
                // Carátulas 
                val artworkUrl = t.primitiveOrNull("artworkUrl100")?.asString 
                    ?: t.primitiveOrNull("artworkUrl")?.asString 
                    ?: t.primitiveOrNull("thumbnail")?.asString 
                    ?: ""
                // This only upgrades artwork URLs that contain the 100x100bb size token. For
                // example, ".../100x100bb.jpg" becomes ".../600x600bb.jpg". Other URLs pass
                // through unchanged.
                val artworkHigh = artworkUrl.replace("100x100bb", "600x600bb")

                // Previews
                val previewUrl = t.primitiveOrNull("previewUrl")?.asString ?: ""

                // Buscar stream directo en el campo o construirlo con la URL del backend
                val streamUrl = t.primitiveOrNull("streamUrl")?.asString
                    ?: "$baseUrl/api/stream?id=${Uri.encode(id)}&artist=${Uri.encode(artist)}&title=${Uri.encode(title)}"

                // Entries without both a title and an artist are dropped, even if they have an id
                // or a stream URL.
                if (title.isNotEmpty() && artist.isNotEmpty()) {
                    // Without a backend id, the key is built as artist_title. The built stream URL
                    // and sourceTrackId still use the empty id.
                    val finalId = if (id.isNotEmpty()) id else "${artist}_${title}"
                    val uniqueKey = "backend_$finalId"
                    // Removes a "[Servidor]" tag in any letter case. If nothing remains, the
                    // original title is kept, so a title that is only "[Servidor]" survives as is.
                    val cleanTitle = title.replace(Regex("\\[Servidor\\]", RegexOption.IGNORE_CASE), "").trim().ifEmpty { title }

                    tracks.add(
                        Track(
                            id = uniqueKey,
                            title = cleanTitle,
                            artist = artist,
                            album = album,
                            durationMs = if (durationMs > 0L) durationMs else 210000L,
                            artworkUrl = artworkHigh,
                            previewUrl = previewUrl,
                            streamUrl = streamUrl,
                            source = "streaming",
                            genre = t.primitiveOrNull("primaryGenreName")?.asString ?: "",
                            sourceId = "backend",
                            sourceTrackId = id,
                            canonicalUri = streamUrl,
                            playbackMode = PlaybackMode.DIRECT_STREAM.name
                        )
                    )
                }
            }
        } catch (_: Exception) {}
        // Tracks whose title and artist match after lowercasing and trimming are merged, and the
        // first one wins. "Song" and "song " by the same artist therefore yield one track, even if
        // their ids differ.
        return tracks.distinctBy { "${it.title.lowercase().trim()}_${it.artist.lowercase().trim()}" }
    }
}
