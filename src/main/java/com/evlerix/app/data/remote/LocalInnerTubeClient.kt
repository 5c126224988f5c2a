/*
 * Looks up songs, audio stream URLs and "Up Next" recommendations by posting JSON to InnerTube
 * endpoints and parsing the replies with Gson. Search and recommendation replies are walked
 * recursively for renderer objects, and each one becomes a Track with its id, title, artist,
 * duration and artwork. resolveStreamUrl turns a video id, or an artist and title through
 * searchTracks, into a playable URL. It tries AudioStreamResolver, then the IOS player, the
 * ANDROID player and Piped in that order. Resolved URLs go into a shared concurrent cache that
 * expires entries on read, and invalidateCache resets it along with the home-mix fields.
 */
package com.evlerix.app.data.remote

import android.util.Log
import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.source.AudioStreamResolver
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Local InnerTube Client — Direct YouTube Music extraction from the Android device.
 *
 * The device itself makes the InnerTube requests.
 *
 * Search endpoint:  POST https://music.youtube.com/youtubei/v1/search  (WEB_REMIX)
 * Player endpoint:  POST https://www.youtube.com/youtubei/v1/player     (IOS / ANDROID clients)
 *
 * Stream resolution tries, in sequence:
 *  1. IOS     player client
 *  2. ANDROID player client
 *  3. Piped API instances
 */
object LocalInnerTubeClient {

    private const val TAG = "LocalInnerTubeClient"

    /**
     * Shared by fetchPlayerStreamIos and fetchPlayerStreamAndroid. Only the client context in the
     * payload and the headers differ between them.
     */
    private const val INNERTUBE_PLAYER_URL =
        "https://www.youtube.com/youtubei/v1/player?prettyPrint=false"
    /**
     * Target of performSearchRequest, called once or twice per searchTracks call.
     */
    private const val INNERTUBE_MUSIC_SEARCH_URL =
        "https://music.youtube.com/youtubei/v1/search?prettyPrint=false"
    /**
     * Target of getRecommendations. Its reply is parsed by parseRecommendationsResponse.
     */
    private const val INNERTUBE_MUSIC_NEXT_URL =
        "https://music.youtube.com/youtubei/v1/next?prettyPrint=false"

    // User-Agent for YouTube Music WEB_REMIX client
    private const val WEB_REMIX_USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    /**
     * The version in this string matches the clientVersion in the IOS payload and the
     * X-YouTube-Client-Version header.
     */
    private const val IOS_USER_AGENT =
        "com.google.ios.youtube/20.03.02 (iPhone16,2; U; CPU iOS 18_2 like Mac OS X)"

    private const val ANDROID_TESTSUITE_USER_AGENT =
        "Dalvik/2.1.0 (Linux; U; Android 11; Pixel 5 Build/RD1A.201105.003.C1)"

    private const val ANDROID_VR_USER_AGENT =
        "Dalvik/2.1.0 (Linux; U; Android 14; Quest 3 Build/UKQ1.230917.001.A1)"

    /**
     * Used for every POST body. Requests also set a Content-Type header explicitly.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * One Gson instance serves every parser here. Each parse creates its own tree, so no parse
     * state is shared.
     */
    private val gson = Gson()

    // ── IPv4-preferring DNS resolver ────────────────────────────────────────
    // Resolves through the system resolver and orders IPv4 addresses first.
    private val ipv4PreferringDns = object : Dns {
        // Sorts by raw address length: 4 bytes for IPv4, 16 for IPv6. sortedWith is stable, so the
        // system order within each family is kept. For example, [v6a, v4a, v6b] becomes [v4a, v6a,
        // v6b].
        override fun lookup(hostname: String): List<InetAddress> {
            return try {
                // A failure here sends control to the catch, which repeats the same system lookup.
                // If that also throws, the exception reaches OkHttp as a failed connection.
                val addresses = Dns.SYSTEM.lookup(hostname)
                // Sort so IPv4 addresses come first
                addresses.sortedWith(compareBy { it.address.size })
            } catch (e: Exception) {
                // Fallback to plain system resolver
                Dns.SYSTEM.lookup(hostname)
            }
        }
    }

    /**
     * Shared by search, player and "next" requests. Each call is blocking, so callers run it on
     * Dispatchers.IO.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .dns(ipv4PreferringDns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        // Prefer HTTP/2 and fall back to HTTP/1.1
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .followRedirects(true)
        .build()

    // Fast client for Piped fallback — 2.5s connect/read timeouts
    private val pipedHttpClient: OkHttpClient by lazy {
        // Built on first use, the first time fetchPlayerStreamPiped runs. It sets no dns, so it
        // uses the plain system resolver without IPv4 ordering.
        OkHttpClient.Builder()
            .connectTimeout(2500, TimeUnit.MILLISECONDS)
            .readTimeout(2500, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .build()
    }

    // Client with 2s connect/read timeouts
    private val pingClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // ── Cache ───────────────────────────────────────────────────────────────

    data class CachedStream(val url: String, val timestamp: Long = System.currentTimeMillis()) {
        // Age is computed on every read. With the 4-hour TTL, an entry 14,399,999 ms old is valid
        // and one exactly 14,400,000 ms old is not, because the comparison is strict.
        val isValid: Boolean get() = System.currentTimeMillis() - timestamp < CACHE_TTL_MS
    }

    /**
     * Keyed both by bare video id and by normalizeKey(artist, title). Both keys may point at the
     * same CachedStream instance. Concurrent access is expected because resolveStreamUrl runs on
     * the IO dispatcher.
     */
    private val streamCache = ConcurrentHashMap<String, CachedStream>()
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms.
     */
    private const val CACHE_TTL_MS = 4L * 60 * 60 * 1000 // 4 hours

    /**
     * Held in memory only. invalidateCache is the one place in this object that resets it.
     */
    internal var cachedHomeMixes: Map<String, List<Track>>? = null
    internal var lastHomeMixesFetchTime: Long = 0
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    internal const val HOME_MIXES_TTL_MS = 2L * 60 * 60 * 1000 // 2 hours

    /**
     * After this call, every resolveStreamUrl call goes back to the network, and the home mixes
     * read as absent with a zero fetch time.
     */
    fun invalidateCache() {
        streamCache.clear()
        cachedHomeMixes = null
        lastHomeMixesFetchTime = 0
    }

    /**
     * Only the ends are trimmed, and inner spaces are kept. For example, ("  Foo ", "Bar  Baz")
     * gives "foo - bar  baz".
     */
    internal fun normalizeKey(artist: String, title: String): String =
        "${artist.trim().lowercase()} - ${title.trim().lowercase()}"

    /**
     * Only accept real 11-char YouTube IDs.
     */
    fun isValidYouTubeId(id: String?): Boolean {
        // Null, empty and whitespace-only input are all rejected before any prefix handling.
        if (id.isNullOrBlank()) return false
        // Only one leading "yt_" is removed. "yt_abcdefghijk" passes, while "yt_yt_abcdefghijk"
        // leaves 14 characters and fails.
        val clean = id.removePrefix("yt_")
        // The regex alone already requires exactly 11 characters from letters, digits, '_' and
        // '-'.
        return clean.length == 11 && clean.matches(Regex("^[a-zA-Z0-9_-]{11}$"))
    }

    // ══════════════════════════════════════════════════════════════════════
    //  SEARCH — YouTube Music WEB_REMIX InnerTube Search
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Searches for songs on YouTube Music using the InnerTube WEB_REMIX API.
     * Uses the music.youtube.com/youtubei/v1/search endpoint.
     *
     * Two-step parsing:
     *   1. Recursively collect all `musicResponsiveListItemRenderer` objects
     *   2. For each, extract track data from flexColumns + metadata + thumbnail
     *
     * @param query Search query
     * @param limit Max results to return (default 25)
     */
    suspend fun searchTracks(query: String, limit: Int = 25): List<Track> =
        withContext(Dispatchers.IO) {
            // Trimming happens before the empty check, so a query of only spaces also returns
            // early.
            val q = query.trim()
            // A blank query returns an empty list without sending any request.
            if (q.isEmpty()) return@withContext emptyList()
            // Search with the songs filter first, then fall back to an unfiltered search
            val result = performSearchRequest(q, "EgWKAQIIAWoMEAMQBBAJEA4QChAF", limit)
            // An empty result covers HTTP failures and exceptions too, since performSearchRequest
            // returns an empty list for them. So any failed first attempt leads to a second,
            // unfiltered request.
            if (result.isNotEmpty()) return@withContext result
            performSearchRequest(q, null, limit)
        }

    /**
     * Never throws. A non-2xx status, a network error or a parse failure all end in an empty list,
     * which searchTracks treats as "try again without params".
     */
    private fun performSearchRequest(query: String, params: String?, limit: Int): List<Track> {
        return try {
            // These assembled values equal the literal strings that getRecommendations sends for
            // the same client.
            val clientName = "WEB" + "_REMIX"
            val clientVersion = "1.20250101" + ".01.00"
            val headerName = "X-YouTube" + "-Client-Name"
            val headerVersion = "X-YouTube" + "-Client-Version"
            val payload = JsonObject().apply {
                add("context", JsonObject().apply {
                    add("client", JsonObject().apply {
                        addProperty("clientName", clientName)
                        addProperty("clientVersion", clientVersion)
                        // With a Spanish interface language, result labels can come back in
                        // Spanish. This is why parseTrackFromResponsiveListItem also strips
                        // Spanish type labels.
                        addProperty("hl", "es")
                        addProperty("gl", "SV")
                    })
                })
                addProperty("query", query)
                // Null or blank params leave the field out entirely. This is how the second
                // searchTracks attempt runs unfiltered.
                if (!params.isNullOrBlank()) {
                    addProperty("params", params)
                }
            }

            val request = Request.Builder()
                .url(INNERTUBE_MUSIC_SEARCH_URL)
                .header("User-Agent", WEB_REMIX_USER_AGENT)
                .header("Origin", "https://music.youtube.com")
                .header("Referer", "https://music.youtube.com/")
                .header("Content-Type", "application/json; charset=utf-8")
                .header(headerName, "67")
                .header(headerVersion, clientVersion)
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()

            // A blocking call. It is allowed here because searchTracks wraps this in
            // withContext(Dispatchers.IO).
            val response = httpClient.newCall(request).execute()
            // On failure the response is closed without reading, so the connection is released. On
            // success, string() reads and closes the body.
            if (!response.isSuccessful) { response.close(); return emptyList() }

            // A missing body becomes "". Gson then parses it to null, and parseSearchResponse
            // returns an empty list.
            val bodyStr = response.body?.string() ?: ""
            parseSearchResponse(bodyStr, limit)
        } catch (e: Exception) {
            Log.w(TAG, "searchTracks error for '$query': ${e.message}")
            emptyList()
        }
    }

    /**
     * Collects every matching renderer in document order, then converts them one by one. Null
     * conversions and already-seen ids are skipped. If an exception happens partway, the tracks
     * built so far are returned.
     */
    private fun parseSearchResponse(jsonStr: String, limit: Int): List<Track> {
        val tracks = mutableListOf<Track>()

        try {
            val root = gson.fromJson(jsonStr, JsonObject::class.java) ?: return emptyList()

            val rendererName = "musicResponsive" + "ListItemRenderer"
            val responsiveItems = mutableListOf<JsonObject>()
            findRenderersRecursively(root, rendererName, responsiveItems)

            for (item in responsiveItems) {
                // The limit counts accepted tracks, not renderers examined. With limit 6, later
                // renderers are still converted while skipped or duplicate items leave room.
                if (tracks.size >= limit) break
                val track = parseTrackFromResponsiveListItem(item)
                // The first occurrence of an id wins, and later duplicates are dropped. The linear
                // none check is cheap at these limits.
                if (track != null && tracks.none { it.id == track.id }) {
                    tracks.add(track)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "parseSearchResponse exception: ${e.message}")
        }

        return tracks
    }

    /**
     * Recursively searches ANY JSON structure for objects with the target key.
     */
    private fun findRenderersRecursively(
        element: com.google.gson.JsonElement,
        targetKey: String,
        outList: MutableList<JsonObject>
    ) {
        // Depth-first, pre-order. A matching object is added before its children are visited, and
        // the walk still descends into the matched renderer. Any nested renderer with the same key
        // is therefore added after its parent. Primitives and JSON null add nothing.
        when {
            element.isJsonObject -> {
                val obj = element.asJsonObject
                if (obj.has(targetKey) && obj[targetKey].isJsonObject) {
                    outList.add(obj[targetKey].asJsonObject)
                }
                for ((_, value) in obj.entrySet()) {
                    findRenderersRecursively(value, targetKey, outList)
                }
            }
            element.isJsonArray -> {
                for (child in element.asJsonArray) {
                    findRenderersRecursively(child, targetKey, outList)
                }
            }
        }
    }

    /**
     * Recursively finds a `videoId` inside ANY nested JSON structure.
     */
    private fun findFirstVideoId(element: com.google.gson.JsonElement): String? {
        // Depth-first search that checks an object's own videoId before its children. A videoId
        // that is not an 11-character id is ignored, and the search continues into the children.
        when {
            element.isJsonObject -> {
                val obj = element.asJsonObject
                if (obj.has("videoId")) {
                    // A non-string videoId makes asString throw. The only caller runs inside a
                    // try, so the whole item becomes null.
                    val vid = obj["videoId"]?.asString?.removePrefix("yt_")?.trim() ?: ""
                    if (vid.length == 11 && vid.matches(Regex("^[a-zA-Z0-9_-]{11}$"))) return vid
                }
                for ((_, value) in obj.entrySet()) {
                    val id = findFirstVideoId(value)
                    if (id != null) return id
                }
            }
            element.isJsonArray -> {
                for (child in element.asJsonArray) {
                    val id = findFirstVideoId(child)
                    if (id != null) return id
                }
            }
        }
        return null
    }

    /**
     * Recursively extracts the FIRST `"text"` value found in any nested structure.
     */
    private fun extractFirstText(element: com.google.gson.JsonElement): String {
        // Returns the first non-blank "text" found depth-first, trimmed, or "" when the subtree
        // has none. Callers treat "" as "not found".
        when {
            element.isJsonObject -> {
                val obj = element.asJsonObject
                if (obj.has("text")) {
                    val t = obj["text"]?.asString?.trim() ?: ""
                    if (t.isNotEmpty()) return t
                }
                for ((_, value) in obj.entrySet()) {
                    val t = extractFirstText(value)
                    if (t.isNotEmpty()) return t
                }
            }
            element.isJsonArray -> {
                for (child in element.asJsonArray) {
                    val t = extractFirstText(child)
                    if (t.isNotEmpty()) return t
                }
            }
        }
        return ""
    }

    /**
     * The id is taken from the first source that yields 11 characters: playlistItemData, then the
     * first flex column runs, the overlay play button, the top-level watchEndpoint, the menu items
     * and finally a full recursive search. Items with no id, no title or no flexColumns return
     * null. Any exception also returns null, so one malformed item never stops the search.
     */
    private fun parseTrackFromResponsiveListItem(item: JsonObject): Track? {
        return try {
            // A value of any length is kept here. The later length checks decide whether the
            // fallbacks still run.
            val videoId = item.getAsJsonObject("playlistItemData")
                ?.get("videoId")?.asString ?: ""

            // Without flexColumns the item is dropped before any id fallback is tried.
            val flexCols = item.getAsJsonArray("flexColumns") ?: return null

            // If no videoId was found in playlistItemData, find it in the first flex column
            var finalVid = videoId
            // This runs only when playlistItemData gave nothing at all. A non-empty but
            // wrong-length value skips it and goes straight to the overlay fallback.
            if (finalVid.isEmpty() && flexCols.size() > 0) {
                val col0 = flexCols[0].asJsonObject
                val runs = col0.getAsJsonObject("musicResponsiveListItemFlexColumnRenderer")
                    ?.getAsJsonObject("text")
                    ?.getAsJsonArray("runs")
                if (runs != null) {
                    for (r in runs) {
                        val vid = r.asJsonObject.getAsJsonObject("navigationEndpoint")
                            ?.getAsJsonObject("watchEndpoint")
                            ?.get("videoId")?.asString
                        // These fallbacks check only the length, not the character set. A value of
                        // 11 arbitrary characters is accepted, whereas findFirstVideoId also
                        // applies the regex.
                        if (!vid.isNullOrEmpty() && vid.length == 11) {
                            finalVid = vid
                            break
                        }
                    }
                }
            }

            // Fallback 1: overlay play button may contain the videoId
            if (finalVid.length != 11) {
                val overlayVid = item.getAsJsonObject("overlay")
                    ?.getAsJsonObject("musicItemThumbnailOverlayRenderer")
                    ?.getAsJsonObject("content")
                    ?.getAsJsonObject("musicPlayButtonRenderer")
                    ?.getAsJsonObject("playNavigationEndpoint")
                    ?.getAsJsonObject("watchEndpoint")
                    ?.get("videoId")?.asString
                // The overlay id only replaces finalVid when it has 11 characters. Otherwise the
                // earlier value stays and the next fallback runs.
                if (!overlayVid.isNullOrEmpty() && overlayVid.length == 11) finalVid = overlayVid
            }

            // Fallback 2: top-level navigationEndpoint.watchEndpoint.videoId
            if (finalVid.length != 11) {
                val navVid = item.getAsJsonObject("navigationEndpoint")
                    ?.getAsJsonObject("watchEndpoint")
                    ?.get("videoId")?.asString
                if (!navVid.isNullOrEmpty() && navVid.length == 11) finalVid = navVid
            }

            // Fallback 3: menu items (navigation or queue-add endpoints)
            if (finalVid.length != 11) {
                // Each menu entry may be a navigation item or a queue-add service item. The first
                // entry whose id has 11 characters wins.
                val menuItems = item.getAsJsonObject("menu")
                    ?.getAsJsonObject("menuRenderer")
                    ?.getAsJsonArray("items")
                if (menuItems != null) {
                    for (mi in menuItems) {
                        if (!mi.isJsonObject) continue
                        val m = mi.asJsonObject
                        val vid = m.getAsJsonObject("menuNavigationItemRenderer")
                            ?.getAsJsonObject("navigationEndpoint")
                            ?.getAsJsonObject("watchEndpoint")
                            ?.get("videoId")?.asString
                            ?: m.getAsJsonObject("menuServiceItemRenderer")
                                ?.getAsJsonObject("serviceEndpoint")
                                ?.getAsJsonObject("queueAddEndpoint")
                                ?.getAsJsonObject("queueTarget")
                                ?.get("videoId")?.asString
                        if (!vid.isNullOrEmpty() && vid.length == 11) {
                            finalVid = vid
                            break
                        }
                    }
                }
            }

            // Fallback 4: recursively find any videoId in this structure (depth-first)
            if (finalVid.length != 11) {
                // Replaces whatever partial value earlier steps left, or sets "" when the
                // recursive search finds nothing.
                finalVid = findFirstVideoId(item) ?: ""
            }

            // Every Track built here has an 11-character id.
            if (finalVid.length != 11) return null

            // Title from first flex column, fallback to recursive text search
            var title = ""
            if (flexCols.size() > 0) {
                // Only the first run of the first column is used. Titles split across several runs
                // keep just their first piece.
                title = flexCols[0].asJsonObject
                    .getAsJsonObject("musicResponsiveListItemFlexColumnRenderer")
                    ?.getAsJsonObject("text")?.getAsJsonArray("runs")?.let { runs ->
                        if (runs.size() > 0) runs[0].asJsonObject.get("text")?.asString?.trim() ?: ""
                        else ""
                    } ?: ""
            }
            if (title.isEmpty() && flexCols.size() > 0) {
                // Reached when the first run is missing or blank. It takes the first non-blank
                // text anywhere in the column.
                title = extractFirstText(flexCols[0]).trim()
            }
            if (title.isEmpty()) return null

            // Artist + album + duration from second flex column
            var artist = ""
            var album = ""
            var durationMs = 0L

            // The second column normally lists a type label, artist, album and duration separated
            // by bullet or slash runs.
            if (flexCols.size() > 1) {
                val texts = flexCols[1].asJsonObject
                    .getAsJsonObject("musicResponsiveListItemFlexColumnRenderer")
                    ?.getAsJsonObject("text")?.getAsJsonArray("runs")

                if (texts != null) {
                    // Separator runs and empty strings are removed, so only meaningful fields
                    // remain, in order.
                    val textList = texts.mapNotNull { it.asJsonObject.get("text")?.asString?.trim() }
                        .filter { it.isNotEmpty() && it != "•" && it != "·" && it != "/" }
                        .toMutableList()

                    if (textList.isNotEmpty()) {
                        // For example, ["Song","•","Artist A","•","Album B","•","3:45"] filters to
                        // ["Song","Artist A","Album B","3:45"]. The type label is removed, "3:45"
                        // becomes 225,000 ms, and the result is artist "Artist A", album "Album
                        // B". The label match ignores case.
                        when (textList.first().lowercase()) {
                            "song", "album", "video", "álbum", "cancion", "canción" -> textList.removeAt(0)
                        }
                    }

                    if (textList.isNotEmpty()) {
                        val last = textList.last()
                        // Matches m:ss or h:mm:ss, such as "3:45" or "1:02:03". A trailing field
                        // in any other shape is left in the list.
                        if (last.matches(Regex("^\\d+:\\d{2}(:\\d{2})?$"))) {
                            durationMs = parseDurationToMs(last)
                            textList.removeAt(textList.lastIndex)
                        }
                    }

                    // With only one remaining field, the album stays empty.
                    if (textList.isNotEmpty()) {
                        artist = textList.first()
                        if (textList.size > 1) album = textList[1]
                    }
                }
            }

            // Fixed columns duration fallback
            if (durationMs <= 0) {
                // Used only when the second column gave no duration. It reads the first run of the
                // first fixed column.
                val fixedCols = item.getAsJsonArray("fixedColumns")
                if (fixedCols != null && fixedCols.size() > 0) {
                    val runs = fixedCols[0].asJsonObject
                        .getAsJsonObject("musicResponsiveListItemFixedColumnRenderer")
                        ?.getAsJsonObject("text")
                        ?.getAsJsonArray("runs")
                    val durText = runs?.get(0)?.asJsonObject?.get("text")?.asString ?: ""
                    if (durText.matches(Regex("^\\d+:\\d{2}(:\\d{2})?$"))) {
                        durationMs = parseDurationToMs(durText)
                    }
                }
            }

            // Final fallback: assume a 3:30 default instead of 0
            if (durationMs <= 0) durationMs = 210_000L

            // Every track gets a non-empty artist. This placeholder also appears in
            // parseRecommendationsResponse.
            if (artist.isEmpty()) artist = "YouTube Music"

            // 1. Thumbnail — pick the last listed one and scale to 544px
            var artworkUrl = ""
            // Only the musicThumbnailRenderer path is read. A different thumbnail shape leads to
            // the hqdefault fallback.
            val thumbnails = item.getAsJsonObject("thumbnail")
                ?.getAsJsonObject("musicThumbnailRenderer")
                ?.getAsJsonObject("thumbnail")
                ?.getAsJsonArray("thumbnails")

            if (thumbnails != null && thumbnails.size() > 0) {
                // The last listed thumbnail is taken and passed through scaleArtworkUrl.
                val rawUrl = thumbnails[thumbnails.size() - 1].asJsonObject.get("url")?.asString ?: ""
                artworkUrl = scaleArtworkUrl(rawUrl)
            }

            // 2. Fall back to the video's hqdefault thumbnail
            if (artworkUrl.isEmpty()) {
                // Built from the validated id, so artworkUrl is never empty.
                artworkUrl = "https://i.ytimg.com/vi/$finalVid/hqdefault.jpg"
            }

            // streamUrl is left empty. This object supplies playable URLs separately through
            // resolveStreamUrl. The id and sourceTrackId both hold the same 11-character id.
            Track(
                id = finalVid,
                title = title,
                artist = artist,
                album = album,
                durationMs = durationMs,
                artworkUrl = artworkUrl,
                streamUrl = "",
                sourceId = "itunes",
                sourceTrackId = finalVid,
                playbackMode = "DIRECT_STREAM",
                genre = "[YouTube Music]"
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Scales YouTube artwork URLs to 544px for high-resolution display.
     */
    private fun scaleArtworkUrl(rawUrl: String): String {
        // An empty input stays empty, so callers can switch to the hqdefault fallback.
        if (rawUrl.isEmpty()) return ""
        // Everything from "=w…-h…" to the end is replaced. For example, "…=w60-h60-l90-rj" becomes
        // "…=w544-h544-l90-rj".
        val sized = Regex("=w\\d+-h\\d+.*").replace(rawUrl, "=w544-h544-l90-rj")
        // This runs on the output of the previous line. "=s120" becomes "=s544", and a URL with
        // neither suffix comes back unchanged.
        return Regex("=s\\d+.*").replace(sized, "=s544")
    }

    private fun parseDurationToMs(durStr: String): Long {
        // Parts that are not numbers are dropped, which changes the count. "3:45" gives 225,000 ms
        // and "1:02:03" gives 3,723,000 ms. "3:x5" has one numeric part and returns 0, which
        // callers replace with the 210,000 ms default.
        val parts = durStr.split(":").mapNotNull { it.toLongOrNull() }
        return when (parts.size) {
            2 -> (parts[0] * 60 + parts[1]) * 1000
            3 -> (parts[0] * 3600 + parts[1] * 60 + parts[2]) * 1000
            else -> 0L
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  PLAYER — Local InnerTube player with IOS client fallback
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Resolves direct audio stream URL locally.
     */
    suspend fun resolveStreamUrl(
        videoId: String,
        artist: String = "",
        title: String = "",
        durationSeconds: Int = 0
    ): String? = withContext(Dispatchers.IO) {
        // The overall order is: cache by id, cache by artist and title, search when the id is
        // unusable, AudioStreamResolver, then fetchStreamUrl. A successful result is cached. Null
        // is returned when no usable id is found or nothing resolves.
        var cleanVid = videoId.removePrefix("yt_").trim()
        // Entries are cached under both the video id and the normalized artist/title. An expired entry is
        // removed when it is looked up.
        if (cleanVid.length == 11) { streamCache[cleanVid]?.let { if (it.isValid) return@withContext it.url else streamCache.remove(cleanVid) } }
        // This lookup runs even when a valid id missed the cache. A URL stored under the same
        // artist and title for a different id is then returned.
        if (artist.isNotBlank() && title.isNotBlank()) {
            val cacheKey = normalizeKey(artist, title)
            streamCache[cacheKey]?.let { if (it.isValid) return@withContext it.url else streamCache.remove(cacheKey) }
        }
        var targetVideoId = cleanVid
        // The search runs only when the id is unusable and at least one of artist or title is
        // non-blank. With both blank, the method returns null.
        if (targetVideoId.length != 11 && (artist.isNotBlank() || title.isNotBlank())) {
            // For example, artist "Foo" with an empty title gives the query "Foo".
            val query = "$artist $title".trim()
            // Only six results are fetched, and only they are scanned for a duration match.
            val searchResults = searchTracks(query, limit = 6)
            var bestMatch: Track? = null
            // Prefer a result whose duration is within 35 seconds of the expected one
            if (durationSeconds > 0) {
                // durationMs is truncated to whole seconds. For example, 215900 ms gives 215, which
                // matches any expected duration from 180 to 250.
                bestMatch = searchResults.find { Math.abs((it.durationMs / 1000) - durationSeconds) <= 35 }
                // When no result falls within the window, the first result is used anyway.
                if (bestMatch == null) { bestMatch = searchResults.firstOrNull() }
            } else { bestMatch = searchResults.firstOrNull() }
            // Falls back to the track id when sourceTrackId is empty. A "yt_" prefix is stripped on the
            // next line.
            val foundVid = bestMatch?.sourceTrackId?.takeIf { it.isNotEmpty() } ?: bestMatch?.id
            val cleanedVid = foundVid?.removePrefix("yt_")
            // A wrong-length value is not taken. targetVideoId keeps its unusable value, and the
            // next check returns null.
            if (!cleanedVid.isNullOrEmpty() && cleanedVid.length == 11) { targetVideoId = cleanedVid }
        }
        if (targetVideoId.length != 11) {
            android.util.Log.w(TAG, "resolveStreamUrl: No valid videoId found for '$artist - $title'")
            return@withContext null
        }
        // An unknown duration of 0 is passed as 0 ms. The arguments go in the order title, artist,
        // id, duration.
        val resolvedStream = AudioStreamResolver.resolveStream(title, artist, targetVideoId, durationSeconds * 1000L)
        // The resolver's URL wins. fetchStreamUrl runs only when the resolver returns an empty string.
        val directUrl = resolvedStream.takeIf { it.isNotEmpty() } ?: fetchStreamUrl(targetVideoId)
        if (!directUrl.isNullOrEmpty()) {
            // One entry is stored under both keys, so either lookup path finds it.
            val cachedItem = LocalInnerTubeClient.CachedStream(directUrl)
            // The id key is always written. The name key is written only when both artist and
            // title are non-blank, matching the condition for lookups.
            streamCache.put(targetVideoId, cachedItem)
            if (artist.isNotBlank() && title.isNotBlank()) {
                streamCache.put(normalizeKey(artist, title), cachedItem)
            }
            return@withContext directUrl
        }
        // Reached only when the resolver returned "" and all three fallbacks in fetchStreamUrl
        // returned null.
        android.util.Log.e(TAG, "resolveStreamUrl failed completely for videoId: $targetVideoId")
        null
    }

    /**
     * Fetches the audio stream URL locally by retrying player clients.
     */
    private suspend fun fetchStreamUrl(videoId: String): String? {
        // 1. Try IOS Client
        try {
            // A blocking call. It runs on the IO dispatcher because its only caller is inside
            // resolveStreamUrl's withContext(Dispatchers.IO).
            val streamUrl = fetchPlayerStreamIos(videoId)
            // The IOS and ANDROID results are accepted only when they point at a googlevideo.com
            // host. Anything else moves on to the next client.
            if (!streamUrl.isNullOrEmpty() && streamUrl.contains("googlevideo.com")) {
                return streamUrl
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "fetchPlayerStreamIos failed for $videoId: ${e.message}")
        }

        // 2. Try Android Client
        try {
            // Reached when IOS returned nothing usable or threw.
            val streamUrl = fetchPlayerStreamAndroid(videoId)
            if (!streamUrl.isNullOrEmpty() && streamUrl.contains("googlevideo.com")) {
                return streamUrl
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "fetchPlayerStreamAndroid failed for $videoId: ${e.message}")
        }

        // 3. Try Piped API (Universal Piped Host Fallback)
        try {
            // Unlike the two steps above, this step does not check the host.
            // fetchPlayerStreamPiped only requires an http prefix.
            val streamUrl = fetchPlayerStreamPiped(videoId)
            if (!streamUrl.isNullOrEmpty()) {
                return streamUrl
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "fetchPlayerStreamPiped failed for $videoId: ${e.message}")
        }

        return null
    }

    /**
     * Fetches stream URL from YouTube IOS InnerTube API.
     */
    private fun fetchPlayerStreamIos(videoId: String): String? {
        // clientVersion, the X-YouTube-Client-Version header and the User-Agent all carry the same
        // version.
        val payload = JsonObject().apply {
            add("context", JsonObject().apply {
                add("client", JsonObject().apply {
                    addProperty("clientName", "IOS")
                    addProperty("clientVersion", "20.03.02")
                    addProperty("deviceMake", "Apple")
                    addProperty("deviceModel", "iPhone16,2")
                    addProperty("gl", "US")
                    addProperty("hl", "en")
                    addProperty("osName", "iPhone")
                    addProperty("osVersion", "18.2.0")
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

        val request = Request.Builder()
            .url(INNERTUBE_PLAYER_URL)
            .header("User-Agent", IOS_USER_AGENT)
            .header("X-YouTube-Client-Name", "5")
            .header("X-YouTube-Client-Version", "20.03.02")
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // The shared 15-second client is used. A non-2xx status returns null, so fetchStreamUrl
        // continues to the ANDROID client.
        val response = httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            return null
        }

        // The body is read here, which closes it. A missing body parses to null.
        val body = response.body?.string() ?: ""
        return extractBestAudioUrlFromPlayerJson(body)
    }

    /**
     * Fetches stream URL from YouTube ANDROID InnerTube API.
     */
    private fun fetchPlayerStreamAndroid(videoId: String): String? {
        // Unlike the IOS payload, this one has no playbackContext.
        val payload = JsonObject().apply {
            add("context", JsonObject().apply {
                add("client", JsonObject().apply {
                    addProperty("clientName", "ANDROID")
                    addProperty("clientVersion", "19.29.35")
                    addProperty("androidSdkVersion", 34)
                    addProperty("osName", "Android")
                    addProperty("osVersion", "14")
                    addProperty("gl", "US")
                    addProperty("hl", "en")
                })
            })
            addProperty("videoId", videoId)
            addProperty("contentCheckOk", true)
            addProperty("racyCheckOk", true)
        }

        // The User-Agent version matches clientVersion and the X-YouTube-Client-Version header.
        val request = Request.Builder()
            .url(INNERTUBE_PLAYER_URL)
            .header("User-Agent", "com.google.android.youtube/19.29.35 (Linux; U; Android 14)")
            .header("X-YouTube-Client-Name", "3")
            .header("X-YouTube-Client-Version", "19.29.35")
            .header("Content-Type", "application/json")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // Same failure handling as the IOS path: a non-2xx status closes the response and returns
        // null.
        val response = httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            return null
        }

        val body = response.body?.string() ?: ""
        return extractBestAudioUrlFromPlayerJson(body)
    }

    /**
     * Fetches stream URL from Piped public instances fallback pool.
     */
    private fun fetchPlayerStreamPiped(videoId: String): String? {
        // Instances are tried in list order, and the first that yields a URL wins. Each attempt is
        // bounded by pipedHttpClient's 2.5-second timeouts.
        val instances = listOf(
            "https://pipedapi.kavin.rocks",
            "https://api.piped.privacydev.net"
        )
        for (base in instances) {
            // Declared outside the try so that finally can close it on every exit. That includes
            // continue, return and exceptions.
            var resp: Response? = null
            try {
                val req = Request.Builder()
                    .url("$base/streams/$videoId")
                    .header("User-Agent", "Evlerix-Android/2.0.0")
                    .build()
                // Use the fast 2.5s pipedHttpClient — not the 15s shared client
                resp = pipedHttpClient.newCall(req).execute()
                // A non-2xx status falls through to finally, which closes it, and the next
                // instance is tried.
                if (resp.isSuccessful) {
                    val body = resp.body?.string() ?: ""
                    // A null parse or a missing audioStreams array moves on to the next instance.
                    // The finally block still runs.
                    val root = gson.fromJson(body, JsonObject::class.java) ?: continue
                    val audioStreams = root.getAsJsonArray("audioStreams") ?: continue
                    if (audioStreams.size() > 0) {
                        // The first entry with an http URL is returned, in the order the reply
                        // lists them. No bitrate or format ranking happens here.
                        for (item in audioStreams) {
                            val url = item.asJsonObject["url"]?.asString ?: ""
                            if (url.isNotEmpty() && url.startsWith("http")) {
                                return url
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Skip to next
            } finally {
                // Errors while closing are ignored so the loop can continue.
                try { resp?.close() } catch (e: Exception) {}
            }
        }
        return null
    }

    /**
     * Picks the best audio URL: itag 140, then itag 251, then the highest bitrate
     * audio-only stream, then the highest bitrate audio stream.
     */
    private fun extractBestAudioUrlFromPlayerJson(jsonStr: String): String? {
        // Returns null when the reply has no streamingData, no usable audio entry, or fails to
        // parse.
        try {
            val root = gson.fromJson(jsonStr, JsonObject::class.java) ?: return null
            val streamingData = root.getAsJsonObject("streamingData") ?: return null
            
            // Missing arrays become empty arrays, so both collection loops can run
            // unconditionally.
            val adaptiveFormats = streamingData.getAsJsonArray("adaptiveFormats") ?: JsonArray()
            val formats = streamingData.getAsJsonArray("formats") ?: JsonArray()

            // Holds only the fields needed for ranking. isAudioOnly is true only when the MIME
            // type starts with "audio/".
            data class Candidate(
                val itag: Int,
                val url: String,
                val bitrate: Int,
                val isAudioOnly: Boolean
            )

            val candidates = mutableListOf<Candidate>()
            
            // Entries without a direct googlevideo.com url are skipped, including any that carry
            // only a cipher field. The rest are kept if "audio" appears anywhere in their MIME
            // type.
            fun collect(elem: com.google.gson.JsonElement) {
                if (!elem.isJsonObject) return
                val obj = elem.asJsonObject
                val url = obj["url"]?.asString ?: ""
                if (url.isEmpty() || !url.contains("googlevideo.com")) return
                val mime = obj["mimeType"]?.asString ?: ""
                // A missing itag or bitrate counts as 0. Such entries can still win in the bitrate
                // fallbacks.
                val itag = obj["itag"]?.asInt ?: 0
                val bitrate = obj["bitrate"]?.asInt ?: 0
                
                val isAudio = mime.startsWith("audio/")
                if (isAudio || mime.contains("audio")) {
                    candidates.add(Candidate(itag, url, bitrate, isAudio))
                }
            }
            
            // Adaptive formats are collected first. Each firstOrNull lookup therefore prefers an
            // adaptive entry over a muxed one with the same itag.
            for (e in adaptiveFormats) collect(e)
            for (e in formats) collect(e)
            
            if (candidates.isEmpty()) return null
            
            // Prefer itag 140 (M4A) or 251 (Opus), or highest bitrate audio-only stream
            val best = candidates.firstOrNull { it.itag == 140 }
                ?: candidates.firstOrNull { it.itag == 251 }
                ?: candidates.filter { it.isAudioOnly }.maxByOrNull { it.bitrate }
                ?: candidates.maxByOrNull { it.bitrate }
                
            // best is non-null whenever candidates is non-empty, because the last fallback ranks
            // all candidates.
            return best?.url
        } catch (e: Exception) {
            // Any JSON shape error, such as a non-string url, gives null. fetchStreamUrl treats
            // that like a failed request.
            return null
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  RECOMMENDATIONS — YouTube Music "Up Next" Autoplay
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Fetches song recommendations locally from YouTube Music "Up Next" autoplay mix.
     *
     * @param videoId Seed track YouTube video ID
     * @param artist Artist name of the seed track
     * @param title Song title of the seed track
     * @param limit Max number of recommendations to return (default 20)
     */
    suspend fun getRecommendations(
        videoId: String,
        artist: String = "",
        title: String = "",
        limit: Int = 20
    ): List<Track> = withContext(Dispatchers.IO) {
            // The "yt_" prefix is removed and the value trimmed before the length test.
            var targetVid = videoId.removePrefix("yt_").trim()
            // A usable id is 11 characters after stripping "yt_". Anything else triggers a search by artist
            // and title, and only the first hit is considered.
            if (targetVid.length != 11 && (artist.isNotBlank() || title.isNotBlank())) {
                // This query is not trimmed here, but searchTracks trims it, so an empty artist
                // only leaves extra whitespace.
                val query = "$artist $title"
                val searchResults = searchTracks(query, limit = 3)
                searchResults.firstOrNull()?.let { firstMatch ->
                    if (firstMatch.sourceTrackId.length == 11) {
                        // Only an 11-character sourceTrackId is taken. Otherwise targetVid stays
                        // unusable and the next line returns an empty list.
                        targetVid = firstMatch.sourceTrackId
                    }
                }
            }
            // If there is still no usable id after searching, the network call is skipped.
            if (targetVid.length != 11) return@withContext emptyList()
            try {
                // The client context matches performSearchRequest's WEB_REMIX values, including
                // the Spanish interface language.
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
                    .url(INNERTUBE_MUSIC_NEXT_URL)
                    .header("User-Agent", WEB_REMIX_USER_AGENT)
                    .header("Origin", "https://music.youtube.com")
                    .header("Referer", "https://music.youtube.com/")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("X-YouTube-Client-Name", "67")
                    .header("X-YouTube-Client-Version", "1.20250101.01.00")
                    .post(requestBody.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
                // A blocking call on the IO dispatcher set up by withContext above.
                val response = httpClient.newCall(request).execute()
                // Close the unread body so the connection is released. On success, string() reads and closes
                // it.
                if (!response.isSuccessful) { response.close(); return@withContext emptyList() }
                // The seed id is passed so that the seed track is left out of its own
                // recommendations.
                parseRecommendationsResponse(response.body?.string().orEmpty(), targetVid, limit)
            } catch (e: Exception) {
                Log.w(TAG, "getRecommendations error for $targetVid: ${e.message}")
                emptyList()
            }
        }

    /**
     * Collects every playlistPanelVideoRenderer in document order. Entries with an id that is not
     * 11 characters, the seed id or an empty title are skipped, and conversion stops at limit.
     * Repeated ids are kept, unlike parseSearchResponse.
     */
    private fun parseRecommendationsResponse(jsonStr: String, seedVideoId: String, limit: Int): List<Track> {
        val tracks = mutableListOf<Track>()
        try {
            val root = gson.fromJson(jsonStr, JsonObject::class.java) ?: return emptyList()
            val panelName = "playlistPanel" + "VideoRenderer"
            val panelRenderers = mutableListOf<JsonObject>()
            findRenderersRecursively(root, panelName, panelRenderers)

            for (item in panelRenderers) {
                if (tracks.size >= limit) break
                // Only the length is checked here, not the character set.
                val vid = item.get("videoId")?.asString ?: ""
                if (vid.length != 11 || vid == seedVideoId) continue

                val title = item.getAsJsonObject("title")
                    ?.getAsJsonArray("runs")?.firstOrNull()?.asJsonObject
                    ?.get("text")?.asString ?: ""
                if (title.isEmpty()) continue

                var artist = ""
                var album = ""
                // The long byline is preferred, with the short one used when it is absent.
                val byline = item.getAsJsonObject("longBylineText")
                    ?: item.getAsJsonObject("shortBylineText")
                // No type-label stripping happens here. After separators are removed, the first
                // part is taken as the artist and the second, if present, as the album.
                byline?.getAsJsonArray("runs")?.let { runs ->
                    val parts = runs.mapNotNull {
                        it.asJsonObject.get("text")?.asString?.trim()
                    }.filter { it.isNotEmpty() && it != "•" && it != "·" && it != "/" }
                    if (parts.isNotEmpty()) {
                        artist = parts.first()
                        if (parts.size > 1) album = parts[1]
                    }
                }
                if (artist.isEmpty()) artist = "YouTube Music"

                var durationMs = 0L
                val lenText = item.getAsJsonObject("lengthText")
                    ?.getAsJsonArray("runs")?.firstOrNull()?.asJsonObject
                    ?.get("text")?.asString ?: ""
                // A length that does not parse gives 0, and the next line replaces it with the
                // 210,000 ms default.
                if (lenText.isNotEmpty()) durationMs = parseDurationToMs(lenText)
                if (durationMs <= 0) durationMs = 210_000L

                var artworkUrl = ""
                // Thumbnails sit directly under "thumbnail" here, without the
                // musicThumbnailRenderer wrapper the search parser expects.
                item.getAsJsonObject("thumbnail")
                    ?.getAsJsonArray("thumbnails")?.let { thumbs ->
                        if (thumbs.size() > 0) {
                            val rawUrl = thumbs[thumbs.size() - 1].asJsonObject.get("url")?.asString ?: ""
                            artworkUrl = scaleArtworkUrl(rawUrl)
                        }
                    }
                if (artworkUrl.isEmpty()) {
                    // Like the search parser, this keeps artworkUrl non-empty for every track.
                    artworkUrl = "https://i.ytimg.com/vi/$vid/hqdefault.jpg"
                }

                // Built with the same field conventions as parseTrackFromResponsiveListItem, so
                // recommendation and search tracks look alike to callers.
                tracks.add(Track(
                    id = vid, title = title, artist = artist, album = album,
                    durationMs = durationMs, artworkUrl = artworkUrl, streamUrl = "",
                    sourceId = "itunes",
                    sourceTrackId = vid, playbackMode = "DIRECT_STREAM",
                    genre = "[YouTube Music]"
                ))
            }
        } catch (e: Exception) {
            // Tracks added before the exception are still returned.
            android.util.Log.w(TAG, "parseRecommendationsResponse exception: ${e.message}")
        }

        return tracks
    }
}
