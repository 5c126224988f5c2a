/*
 * Resolves a playable direct audio URL for a track from a video ID or from an artist and title,
 * and returns it as a ResolvedAudioStream carrying the URL, the User-Agent to fetch it with and a
 * MIME type. resolveAudioStream first checks an in-memory cache keyed both by video ID and by
 * normalized "artist - title". On a miss without a usable ID, it searches through
 * LocalInnerTubeClient to pick one, then passes it to resolveMultiLayer. That method tries five
 * sources in a fixed order and stops at the first non-empty URL. Three of those sources post
 * player requests under different client identities and share extractBestStreamFromPlayerJson to
 * choose a format, and all network calls go through the one OkHttpClient that also backs NewPipe.
 */
package com.evlerix.app.data.source

import android.net.Uri
import android.util.Log
import com.evlerix.app.data.model.ResolvedAudioStream
import com.evlerix.app.data.remote.LocalInnerTubeClient
import com.evlerix.app.data.remote.NewPipeDownloader
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor

/**
 * A singleton, so the HTTP client, the cache map and the NewPipe init flag are shared by every
 * caller for the life of the process.
 */
object AudioStreamResolver {

    private const val TAG = "AudioStreamResolver"

    /** User-Agents usados por cada capa de resolución. */
    const val NEWPIPE_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
    /**
     * Each agent is sent with its layer's request and also returned inside the
     * ResolvedAudioStream, so playback can present the same agent that obtained the URL;
     * VISIONOS_USER_AGENT is additionally embedded in that layer's JSON client block.
     */
    private const val VISIONOS_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15"
    private const val ANDROID_VR_USER_AGENT = "com.google.android.apps.youtube.vr.oculus/1.60.19 (Linux; U; Android 14; en_US; Quest 3; Build/UP1A.231005.007.A1) gzip"
    private const val IOS_USER_AGENT = "com.google.ios.youtube/19.45.4 (iPhone16,2; U; CPU iOS 18_1 like Mac OS X)"

    /** Endpoints de InnerTube. */
    private const val INNERTUBE_VISITOR_ID_URL = "https://music.youtube.com/youtubei/v1/visitor_id"
    /**
     * The main player endpoint serves the VISIONOS and IOS layers; the music endpoint below is
     * used only by the ANDROID_VR layer.
     */
    private const val INNERTUBE_MAIN_PLAYER_URL = "https://www.youtube.com/youtubei/v1/player?prettyPrint=false"
    private const val INNERTUBE_MUSIC_PLAYER_URL = "https://music.youtube.com/youtubei/v1/player?prettyPrint=false"

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    /**
     * One Gson instance is reused by every parse; Gson is thread-safe, so concurrent resolutions
     * can share it.
     */
    private val gson = Gson()

    // Inicialización diferida de NewPipeExtractor
    @Volatile
    private var isNewPipeInitialized = false

    /**
     * Double-checked locking: the volatile read outside the lock skips synchronization once init
     * has succeeded, and the second check inside stops two threads from both calling NewPipe.init.
     * If init throws, the flag stays false, so the next resolveCapaNewPipe call tries again. It
     * runs lazily from that layer, after all properties including httpClient exist.
     */
    private fun ensureNewPipeInitialized() {
        if (!isNewPipeInitialized) {
            synchronized(this) {
                if (!isNewPipeInitialized) {
                    try {
                        NewPipe.init(NewPipeDownloader(httpClient))
                        isNewPipeInitialized = true
                        Log.i(TAG, "NewPipeExtractor initialized successfully")
                    } catch (e: Exception) {
                        Log.w(TAG, "NewPipeExtractor init warning: ${e.message}")
                    }
                }
            }
        }
    }

    // Ordena las direcciones resueltas poniendo primero las IPv4
    private val ipv4PreferringDns = object : Dns {
        // sortedBy is stable and its key is false for IPv4, which sorts first, so [v6a, v4a, v6b,
        // v4b] becomes [v4a, v4b, v6a, v6b] with each family keeping the system order. If anything
        // in that path throws, the lookup is simply repeated, and a second failure propagates to
        // OkHttp.
        override fun lookup(hostname: String): List<InetAddress> {
            return try {
                Dns.SYSTEM.lookup(hostname).sortedBy { it !is Inet4Address }
            } catch (e: Exception) {
                Dns.SYSTEM.lookup(hostname)
            }
        }
    }

    /**
     * Every layer and the NewPipe downloader use this client, so the DNS ordering and the
     * 15-second connect, read and write limits apply to all of them.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .dns(ipv4PreferringDns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .followRedirects(true)
        .build()

    // ── Cache de streams resueltos ────────────────────────────────────────────
    /**
     * Entrada de caché en memoria con TTL de 4 horas.
     */
    data class CachedAudioStream(
        val stream: ResolvedAudioStream,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        // Valid for 4 * 60 * 60_000 = 14,400,000 ms from construction; an entry stored under two
        // keys therefore expires at the same moment under both.
        fun isValid(): Boolean = System.currentTimeMillis() - timestamp < 4 * 60 * 60_000L
    }

    /**
     * Keys are either a bare 11-character ID or a normalized "artist - title"; the ID pattern
     * allows no spaces while normalized keys always contain " - ", so the two kinds cannot
     * collide. Entries are removed only when found expired on read or by invalidateCache.
     */
    private val memoryCache = ConcurrentHashMap<String, CachedAudioStream>()

    /**
     * Clears this stream cache and, in the same call, the search client's cache.
     */
    fun invalidateCache() {
        memoryCache.clear()
        LocalInnerTubeClient.invalidateCache()
    }

    val activeServerUrl: String get() = "local://innertube"

    /**
     * Construye una URL local con el esquema "evlerix://track" a partir del videoId,
     * el artista, el título y la duración en segundos.
     */
    fun buildStreamUrl(
        artist: String,
        title: String,
        expectedDurationMs: Long = 0,
        videoIdOrTrackId: String? = null
    ): String {
        // Only a leading "yt_" is stripped and the ID is inserted as given, while artist and title
        // are percent-encoded. Example: ("A B", "C", 215900, "yt_abc") gives
        // videoId=abc&artist=A%20B&title=C&duration=215, since the milliseconds are
        // integer-divided.
        val cleanVid = videoIdOrTrackId?.removePrefix("yt_")?.trim().orEmpty()
        val encArtist = Uri.encode(artist.trim())
        val encTitle = Uri.encode(title.trim())
        val durSec = if (expectedDurationMs > 0) expectedDurationMs / 1000 else 0
        return "evlerix://track?videoId=$cleanVid&artist=$encArtist&title=$encTitle&duration=$durSec"
    }

    /**
     * Valida si una cadena coincide con el formato de YouTube Video ID (11 caracteres).
     */
    fun isValidYouTubeId(id: String?): Boolean {
        if (id.isNullOrBlank()) return false
        // The prefix is removed before trimming, so an ID with leading spaces keeps its "yt_" and
        // then fails the 11-character test.
        val clean = id.removePrefix("yt_").trim()
        return clean.length == 11 && clean.matches(Regex("^[a-zA-Z0-9_-]{11}$"))
    }

    /**
     * lowercase() uses the root locale, so " Artist ", "Song" and "ARTIST", "song " both map to
     * "artist - song".
     */
    private fun normalizeKey(artist: String, title: String): String =
        "${artist.trim().lowercase()} - ${title.trim().lowercase()}"

    /**
     * Resuelve el stream de audio para un track determinado:
     * 1. Memory Cache
     * 2. Búsqueda en InnerTube si no hay videoId válido
     * 3. Resolución multi-capa (ANDROID_VR, VISIONOS, NewPipe, IOS, Piped)
     */
    suspend fun resolveAudioStream(
        title: String,
        artist: String,
        videoId: String? = null,
        expectedDurationMs: Long = 0
    ): ResolvedAudioStream? = withContext(Dispatchers.IO) {
        // An invalid or missing ID both leave targetVid empty, which sends the call down the
        // search path instead of failing.
        var targetVid = if (isValidYouTubeId(videoId)) videoId!!.removePrefix("yt_").trim() else ""

        // 1. Si tenemos un YouTube Video ID válido, comprobar cache primero
        if (targetVid.isNotEmpty()) {
            // An expired entry is removed as soon as it is read, so later lookups skip straight to
            // the next step.
            memoryCache[targetVid]?.let { cached ->
                if (cached.isValid()) return@withContext cached.stream
                memoryCache.remove(targetVid)
            }
        }

        // 2. Si no tenemos caché del ID, comprobar caché por artista/título normalizado
        if (artist.isNotBlank() && title.isNotBlank()) {
            // This runs even after a valid ID missed the cache, so a request with a new ID but a
            // known artist and title returns the stream cached under that name.
            val key = normalizeKey(artist, title)
            memoryCache[key]?.let { cached ->
                if (cached.isValid()) return@withContext cached.stream
                memoryCache.remove(key)
            }
        }

        // 3. Si no tenemos videoId, realizar búsqueda de InnerTube para obtener el videoId real
        if (targetVid.isEmpty() && (artist.isNotBlank() || title.isNotBlank())) {
            // Blank parts collapse through trim, so an empty artist searches for the title alone;
            // at most 6 results are requested.
            val searchQuery = "$artist $title".trim()
            val searchResults = LocalInnerTubeClient.searchTracks(searchQuery, 6)
            
            // Buscar el mejor match basado en duración o simplemente el primero
            val durSec = if (expectedDurationMs > 0) expectedDurationMs / 1000 else 0
            // Picks the first result within 35 seconds of the expected length, else the first
            // result. Example: expected 215000 ms gives 215 s; a 248 s result (diff 33) matches, a
            // 251 s one (diff 36) does not, and if none match the top result is used anyway.
            val match = if (durSec > 0) {
                searchResults.find { 
                    val diff = kotlin.math.abs((it.durationMs / 1000) - durSec)
                    diff <= 35 
                } ?: searchResults.firstOrNull()
            } else {
                searchResults.firstOrNull()
            }
            
            // Prefers sourceTrackId and falls back to id when it is empty; anything that is not a
            // valid 11-character ID after removing "yt_" is discarded, which ends the call with
            // null below.
            targetVid = match?.let { m -> m.sourceTrackId.ifEmpty { m.id } }?.removePrefix("yt_").orEmpty()
            if (targetVid.isNotEmpty() && !isValidYouTubeId(targetVid)) {
                targetVid = ""
            }
        }

        // Also reached when there was no valid ID and both artist and title were blank, since the
        // search is then skipped.
        if (targetVid.isEmpty()) {
            Log.w(TAG, "resolveAudioStream: Could not find valid videoId for '$artist - $title'")
            return@withContext null
        }

        // 4. Lanzar resolución multilayer de streams directos
        val resolved = resolveMultiLayer(targetVid)
        // Only successes are cached, so a track that failed is re-resolved through the whole chain
        // on every later call.
        if (resolved != null) {
            // Persistir en caché
            val entry = CachedAudioStream(resolved)
            // The same entry object goes under both keys so they share one timestamp.
            memoryCache[targetVid] = entry
            if (artist.isNotBlank() && title.isNotBlank()) {
                memoryCache[normalizeKey(artist, title)] = entry
            }
            Log.i(TAG, "Successfully resolved audio stream for '$artist - $title' ($targetVid)")
            return@withContext resolved
        }

        Log.e(TAG, "resolveAudioStream failed completely for videoId: $targetVid ($artist - $title)")
        return@withContext null
    }

    /**
     * Devuelve solo la URL del stream resuelto, o una cadena vacía.
     */
    suspend fun resolveStream(
        title: String,
        artist: String,
        videoId: String? = null,
        expectedDurationMs: Long = 0,
        customBackendUrl: String? = null
    ): String = withContext(Dispatchers.IO) {
        // Turns a null result into an empty string, so callers test for emptiness instead of null.
        resolveAudioStream(title, artist, videoId, expectedDurationMs)?.url.orEmpty()
    }

    // ── Cadena de resolución multi-capa ──

    /**
     * Prueba las capas de respaldo en orden hasta obtener una URL no vacía:
     * 1. ANDROID_VR
     * 2. VISIONOS
     * 3. NewPipe
     * 4. IOS
     * 5. Piped
     */
    private suspend fun resolveMultiLayer(videoId: String): ResolvedAudioStream? {

        // Capa A: ANDROID_VR
        try {
            // Each layer has its own try, so an exception from one (network, parsing) is only
            // logged at debug level before the next layer runs; a non-null result with an empty
            // URL also counts as a failure and falls through.
            val vrStream = resolveCapaAndroidVr(videoId)
            if (vrStream != null && vrStream.url.isNotEmpty()) return vrStream
        } catch (e: Exception) {
            Log.d(TAG, "Capa A (ANDROID_VR) error: ${e.message}")
        }

        // Capa B1: VISIONOS
        try {
            val visionOsStream = resolveCapaVisionOs(videoId)
            if (visionOsStream != null && visionOsStream.url.isNotEmpty()) return visionOsStream
        } catch (e: Exception) {
            Log.d(TAG, "Capa B1 (VISIONOS) error: ${e.message}")
        }

        // Capa B2: NewPipeExtractor
        try {
            val newPipeStream = resolveCapaNewPipe(videoId)
            if (newPipeStream != null && newPipeStream.url.isNotEmpty()) return newPipeStream
        } catch (e: Exception) {
            Log.d(TAG, "Capa B2 (NewPipe) error: ${e.message}")
        }

        // Capa C: IOS
        try {
            val iosStream = resolveCapaIos(videoId)
            if (iosStream != null && iosStream.url.isNotEmpty()) return iosStream
        } catch (e: Exception) {
            Log.d(TAG, "Capa C (IOS) error: ${e.message}")
        }

        // Capa D: Piped API Mirrors
        try {
            val pipedStream = resolveCapaPiped(videoId)
            if (pipedStream != null && pipedStream.url.isNotEmpty()) return pipedStream
        } catch (e: Exception) {
            Log.d(TAG, "Capa D (Piped) error: ${e.message}")
        }

        // Reached only when all five layers produced no URL.
        return null
    }

    /**
     * Solicita el visitorData a InnerTube; devuelve una cadena vacía si falla.
     */
    private fun fetchVisitorData(): String {
        // Run before every ANDROID_VR attempt, so that layer costs two requests. Any failure
        // returns an empty string, and the caller then omits the visitor header instead of
        // aborting.
        return try {
            val body = JsonObject().apply {
                add("context", JsonObject().apply {
                    add("client", JsonObject().apply {
                        addProperty("clientName", "WEB_REMIX")
                        addProperty("clientVersion", "1.20250101.01.00")
                    })
                })
            }
            val req = Request.Builder()
                .url(INNERTUBE_VISITOR_ID_URL)
                .header("Content-Type", "application/json; charset=utf-8")
                .header("User-Agent", ANDROID_VR_USER_AGENT)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            val resp = httpClient.newCall(req).execute()
            // On the success path the body is read with string(), which also closes the response.
            if (!resp.isSuccessful) {
                resp.close()
                return ""
            }
            val bodyStr = resp.body?.string().orEmpty()
            // Gson returns null for an empty body, hence the safe calls that follow.
            val json = gson.fromJson(bodyStr, JsonObject::class.java)
            try {
                // The value is percent-decoded before use as a header; if decoding throws on a
                // malformed sequence, the raw value is returned instead.
                val rawVisitor = json?.getAsJsonObject("responseContext")?.get("visitorData")?.asString
                rawVisitor?.let { URLDecoder.decode(it, "UTF-8") } ?: ""
            } catch (e: Exception) {
                json?.getAsJsonObject("responseContext")?.get("visitorData")?.asString ?: ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Capa A: cliente Android VR (Oculus Quest 3) contra el player de YouTube Music.
     */
    private fun resolveCapaAndroidVr(videoId: String): ResolvedAudioStream? {
        val visitorData = fetchVisitorData()
        // Unlike the VISIONOS request, this payload sends no playbackContext or signature
        // timestamp.
        val payload = JsonObject().apply {
            add("context", JsonObject().apply {
                add("client", JsonObject().apply {
                    addProperty("clientName", "ANDROID_VR")
                    addProperty("clientVersion", "1.60.19")
                    addProperty("deviceMake", "Oculus")
                    addProperty("deviceModel", "Quest 3")
                    addProperty("osName", "Android")
                    addProperty("osVersion", "14")
                    addProperty("androidSdkVersion", 34)
                    addProperty("hl", "en")
                    addProperty("gl", "US")
                })
            })
            addProperty("videoId", videoId)
            addProperty("contentCheckOk", true)
            addProperty("racyCheckOk", true)
        }

        // The client name and version headers repeat the values in the JSON client block.
        val reqBuilder = Request.Builder()
            .url(INNERTUBE_MUSIC_PLAYER_URL)
            .header("Content-Type", "application/json")
            .header("User-Agent", ANDROID_VR_USER_AGENT)
            .header("X-YouTube-Client-Name", "28")
            .header("X-YouTube-Client-Version", "1.60.19")

        if (visitorData.isNotEmpty()) {
            reqBuilder.header("X-Goog-Visitor-Id", visitorData)
        }

        // A blocking call; it runs on the IO dispatcher because the whole chain is entered from
        // resolveAudioStream's withContext.
        val resp = httpClient.newCall(reqBuilder.post(payload.toString().toRequestBody(JSON_MEDIA_TYPE)).build()).execute()
        if (!resp.isSuccessful) {
            resp.close()
            return null
        }

        val bodyStr = resp.body?.string().orEmpty()
        return extractBestStreamFromPlayerJson(bodyStr, ANDROID_VR_USER_AGENT)
    }

    /**
     * Extrae la signatureTimestamp y el visitorData de la página de reproducción.
     */
    private data class WebpageMetadata(val visitorData: String, val signatureTimestamp: Int)
    /**
     * Scrapes the watch page with two regexes and takes the first match of each. The HTTP status
     * is not checked, so an error page yields no matches and the defaults. Any exception returns
     * both defaults, so this function never throws.
     */
    private fun fetchWebpageMetadata(videoId: String): WebpageMetadata {
        try {
            val req = Request.Builder()
                .url("https://www.youtube.com/watch?v=$videoId")
                .header("User-Agent", NEWPIPE_USER_AGENT)
                .header("Cookie", "SOCS=CAESEwgDEgk2OTg0MzI4NDIaAmVuIAEaBgiA_LyaBg; PREF=hl=en")
                .build()
            val resp = httpClient.newCall(req).execute()
            val html = resp.body?.string().orEmpty()

            val visitorPattern = Pattern.compile("\"VISITOR_DATA\"\\s*:\\s*\"([^\"]+)\"")
            val stsPattern = Pattern.compile("\"STS\"\\s*:\\s*(\\d+)")
            
            val mVisitor = visitorPattern.matcher(html)
            val mSts = stsPattern.matcher(html)
            
            val visitorData = if (mVisitor.find()) mVisitor.group(1) ?: "" else ""
            // Falls back to 20770 both when no STS is found and when the digits do not fit an Int,
            // since toIntOrNull then returns null.
            val sts = if (mSts.find()) mSts.group(1)?.toIntOrNull() ?: 20770 else 20770
            return WebpageMetadata(visitorData, sts)
        } catch (e: Exception) {
            return WebpageMetadata("", 20770)
        }
    }

    /**
     * Capa B1: cliente VISIONOS.
     */
    private fun resolveCapaVisionOs(videoId: String): ResolvedAudioStream? {
        // Costs a full watch-page fetch before each VISIONOS attempt.
        val meta = fetchWebpageMetadata(videoId)
        val payload = JsonObject().apply {
            add("context", JsonObject().apply {
                add("client", JsonObject().apply {
                    addProperty("clientName", "VISIONOS")
                    addProperty("clientVersion", "1.02")
                    addProperty("deviceMake", "Apple")
                    addProperty("deviceModel", "RealityDevice17,1")
                    addProperty("userAgent", VISIONOS_USER_AGENT)
                    addProperty("osName", "visionOS")
                    addProperty("osVersion", "26.5.23O471")
                    addProperty("hl", "en")
                    addProperty("timeZone", "UTC")
                    addProperty("utcOffsetMinutes", 0)
                })
            })
            addProperty("videoId", videoId)
            add("playbackContext", JsonObject().apply {
                add("contentPlaybackContext", JsonObject().apply {
                    addProperty("html5Preference", "HTML5_PREF_WANTS")
                    // The timestamp scraped from the page, or 20770 when scraping failed.
                    addProperty("signatureTimestamp", meta.signatureTimestamp)
                })
            })
            addProperty("contentCheckOk", true)
            addProperty("racyCheckOk", true)
        }

        val reqBuilder = Request.Builder()
            .url(INNERTUBE_MAIN_PLAYER_URL)
            .header("Content-Type", "application/json")
            .header("Origin", "https://www.youtube.com")
            .header("User-Agent", VISIONOS_USER_AGENT)
            .header("X-YouTube-Client-Name", "101")
            .header("X-YouTube-Client-Version", "1.02")

        if (meta.visitorData.isNotEmpty()) {
            reqBuilder.header("X-Goog-Visitor-Id", meta.visitorData)
        }

        val resp = httpClient.newCall(reqBuilder.post(payload.toString().toRequestBody(JSON_MEDIA_TYPE)).build()).execute()
        if (!resp.isSuccessful) {
            resp.close()
            return null
        }

        val bodyStr = resp.body?.string().orEmpty()
        return extractBestStreamFromPlayerJson(bodyStr, VISIONOS_USER_AGENT)
    }

    /**
     * Capa B2: resolución con NewPipeExtractor; solo acepta URLs de googlevideo.com.
     */
    private fun resolveCapaNewPipe(videoId: String): ResolvedAudioStream? {
        // Must run before getStreamExtractor, which relies on the downloader registered by
        // NewPipe.init.
        ensureNewPipeInitialized()
        val watchUrl = "https://www.youtube.com/watch?v=$videoId"
        val extractor = ServiceList.YouTube.getStreamExtractor(watchUrl)
        
        // fetchPage performs the network request on this thread; its exceptions propagate to
        // resolveMultiLayer, which logs them and moves on.
        if (extractor !is YoutubeStreamExtractor) return null
        extractor.fetchPage()

        val audioStreams = extractor.audioStreams
        // Preference mirrors extractBestStreamFromPlayerJson: itag 140, then 251, then the highest
        // averageBitrate. The trailing return null cannot trigger once the list is known to be
        // non-empty.
        if (audioStreams.isNullOrEmpty()) return null

        // Preferir itag 140, luego 251, luego el mayor bitrate medio
        val bestStream = audioStreams.find { it.itag == 140 } 
            ?: audioStreams.find { it.itag == 251 } 
            ?: audioStreams.maxByOrNull { it.averageBitrate }
            ?: return null

        val directUrl = bestStream.content
        // A chosen stream whose URL lacks googlevideo.com ends this layer with null, even if other
        // streams in the list would qualify.
        if (!directUrl.isNullOrEmpty() && directUrl.contains("googlevideo.com")) {
            val mime = bestStream.format?.mimeType ?: "audio/mp4"
            return ResolvedAudioStream(
                directUrl,
                NEWPIPE_USER_AGENT,
                mime
            )
        }
        return null
    }

    /**
     * Capa C: cliente IOS (iPhone).
     */
    private fun resolveCapaIos(videoId: String): ResolvedAudioStream? {
        // A single request with no visitor data and no signature timestamp, so this is the
        // cheapest of the player layers.
        val payload = JsonObject().apply {
            add("context", JsonObject().apply {
                add("client", JsonObject().apply {
                    addProperty("clientName", "IOS")
                    addProperty("clientVersion", "19.45.4")
                    addProperty("deviceMake", "Apple")
                    addProperty("deviceModel", "iPhone16,2")
                    addProperty("gl", "US")
                    addProperty("hl", "en")
                    addProperty("osName", "iPhone")
                    addProperty("osVersion", "18.1")
                })
            })
            addProperty("videoId", videoId)
            add("playbackContext", JsonObject().apply {
                add("contentPlaybackContext", JsonObject().apply {
                    addProperty("html5Preference", "HTML5_PREF_WANTS")
                })
            })
            addProperty("contentCheckOk", true)
            addProperty("racyCheckOk", true)
        }

        val resp = httpClient.newCall(
            Request.Builder()
                .url(INNERTUBE_MAIN_PLAYER_URL)
                .header("User-Agent", IOS_USER_AGENT)
                .header("X-YouTube-Client-Name", "5")
                .header("X-YouTube-Client-Version", "19.45.4")
                .header("Content-Type", "application/json")
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()
        ).execute()

        if (!resp.isSuccessful) {
            resp.close()
            return null
        }

        val bodyStr = resp.body?.string().orEmpty()
        return extractBestStreamFromPlayerJson(bodyStr, IOS_USER_AGENT)
    }

    /**
     * Capa D: Piped API como respaldo. Prueba varias instancias en orden.
     */
    private fun resolveCapaPiped(videoId: String): ResolvedAudioStream? {
        // Instances are tried in order. A bad status, an empty audioStreams list or any exception
        // moves on to the next, and null is returned only after all three fail.
        val instances = listOf(
            "https://pipedapi.kavin.rocks",
            "https://api.piped.privacydev.net",
            "https://pipedapi.leptons.xyz"
        )
        for (base in instances) {
            try {
                val url = "$base/streams/$videoId"
                // This fixed agent is also the one returned with the stream.
                val req = Request.Builder().url(url).header("User-Agent", "Evlerix-Android/2.0.1").build()
                val resp = httpClient.newCall(req).execute()
                if (!resp.isSuccessful) {
                    resp.close()
                    continue
                }
                val bodyStr = resp.body?.string().orEmpty()
                val json = gson.fromJson(bodyStr, JsonObject::class.java)
                val streams = json?.getAsJsonArray("audioStreams")
                if (streams == null || streams.size() == 0) {
                    resp.close()
                    continue
                }

                // Takes the first entry with an http URL in the order the API lists them, with no
                // itag or bitrate preference, unlike the other layers.
                for (item in streams) {
                    val s = item.asJsonObject
                    val directUrl = s.get("url")?.asString.orEmpty()
                    val mime = s.get("mimeType")?.asString ?: "audio/mp4"
                    if (directUrl.isNotEmpty() && directUrl.startsWith("http")) {
                        resp.close()
                        return ResolvedAudioStream(directUrl, "Evlerix-Android/2.0.1", mime)
                    }
                }
                resp.close()
            } catch (e: Exception) {
                continue
            }
        }
        return null
    }

    /**
     * Parsea las opciones de 'streamingData' del JSON devuelto por YouTube y selecciona el audio más adecuado.
     */
    private fun extractBestStreamFromPlayerJson(json: String, userAgent: String): ResolvedAudioStream? {
        data class Candidate(val itag: Int, val url: String, val bitrate: Int, val mimeType: String)

        return try {
            /**
             * An empty body makes Gson return null and a missing streamingData object also gives
             * null, both read as a failed layer.
             */
            val root = gson.fromJson(json, JsonObject::class.java) ?: return null
            
            val streamingData = root.getAsJsonObject("streamingData") ?: return null
            /**
             * Missing arrays become empty ones, so one absent list does not stop the other from
             * being searched.
             */
            val adaptive = streamingData.getAsJsonArray("adaptiveFormats") ?: JsonArray()
            val formats = streamingData.getAsJsonArray("formats") ?: JsonArray()

            val candidates = mutableListOf<Candidate>()

            fun collectFrom(arr: JsonArray) {
                for (element in arr) {
                    if (!element.isJsonObject) continue
                    val obj = element.asJsonObject
                    val url = obj.get("url")?.asString.orEmpty()
                    // Entries without a url field, or whose URL lacks googlevideo.com, are
                    // skipped.
                    if (url.isEmpty() || !url.contains("googlevideo.com")) continue
                    
                    val mime = obj.get("mimeType")?.asString.orEmpty()
                    val itag = obj.get("itag")?.asInt ?: 0
                    val bitrate = obj.get("bitrate")?.asInt ?: 0

                    // Solo formatos de audio
                    if (mime.startsWith("audio/") || mime.contains("audio")) {
                        // Kept only when mimeType mentions audio; an entry with no mimeType
                        // becomes an empty string and is dropped.
                        candidates.add(Candidate(itag, url, bitrate, mime))
                    }
                }
            }

            /**
             * Adaptive formats are collected first, so when both lists hold the same itag, find
             * returns the adaptive entry.
             */
            collectFrom(adaptive)
            collectFrom(formats)

            /**
             * Example: candidates [itag 251 at 160000, itag 140 at 130000] select itag 140 despite
             * its lower bitrate; with neither itag present, the highest bitrate wins, and a
             * missing bitrate counts as 0.
             */
            if (candidates.isEmpty()) return null

            // Ordenar: itag 140 > itag 251 > el bitrate más alto
            val best = candidates.find { it.itag == 140 }
                ?: candidates.find { it.itag == 251 }
                ?: candidates.maxByOrNull { it.bitrate }
                ?: return null

            ResolvedAudioStream(
                best.url,
                userAgent,
                best.mimeType
            )
        } catch (e: Exception) {
            // Malformed JSON or a field of the wrong type lands here as null, which
            // resolveMultiLayer treats like any other failed layer.
            null
        }
    }
}
