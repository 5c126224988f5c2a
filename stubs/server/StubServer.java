// Stand-in for the outside servers the Evlerix app calls, for runs on a machine without
// internet: YouTube Music / YouTube InnerTube (music.youtube.com, www.youtube.com), the
// googlevideo media host, the Piped API instances, the iTunes Search API and RSS feed,
// LRCLIB lyrics, image hosts (i.ytimg.com, mzstatic, ui-avatars.com) and the app's own
// backend (/api/search, /api/artist, /api/stream, /api/user/sync).
// HTTPS on 127.0.0.1:443 routes by Host header; plain HTTP on 127.0.0.1:8787 is the backend.
// Every answer is computed from stubs/catalogue.json plus the request.
//
// Usage: java StubServer <catalogue.json> <keystore.p12> <password> [httpsPort] [httpPort]

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Each request on either port goes through serve, which strips any port from the Host header,
 * decodes the query into a map, reads the body and passes a Req to the handler that route picks by
 * host and path. Any exception in that path becomes a 500 JSON error. Handlers shape catalogue
 * tracks into each service's JSON, point media and image URLs back at hosts this server also
 * answers, and generate audio and images on each request. syncStore keeps posted user data across
 * requests.
 */
public class StubServer {

    static final String MEDIA_HOST = "rr1---sn-stub.googlevideo.com";
    static final int AUDIO_SECONDS = 5;

    static Catalogue cat;
    static final Map<String, Object> syncStore = new ConcurrentHashMap<>();

    interface Handler { void handle(Req r) throws Exception; }

    /** One request: method, host, path, query parameters, body. */
    record Req(HttpExchange ex, String method, String host, String path, Map<String, String> q, String body) {
        String p(String name) { return q.getOrDefault(name, ""); }
        int limit(int def) {
            try { return Math.max(1, Integer.parseInt(p("limit"))); } catch (NumberFormatException e) { return def; }
        }
    }

    public static void main(String[] a) throws Exception {
        cat = new Catalogue(Path.of(a[0]));
        int httpsPort = a.length > 3 ? Integer.parseInt(a[3]) : 443;
        int httpPort = a.length > 4 ? Integer.parseInt(a[4]) : 8787;

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(a[1])) { ks.load(in, a[2].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> serve(ex, false));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 64);
        http.createContext("/", ex -> serve(ex, true));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("stub server: https 127.0.0.1:" + httpsPort + ", http 127.0.0.1:" + httpPort
                + ", " + cat.tracks.size() + " tracks");
    }

    // ---------------------------------------------------------------- routing

    static void serve(HttpExchange ex, boolean backendPort) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceAll(":\\d+$", "");
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Req r = new Req(ex, ex.getRequestMethod(), host, ex.getRequestURI().getPath(), q, body);
            System.out.println(r.method + " " + (backendPort ? "http" : "https") + "://" + host + ex.getRequestURI());
            route(r, backendPort).handle(r);
        } catch (Exception e) {
            e.printStackTrace();
            try { json(ex, 500, Json.obj("error", String.valueOf(e))); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    static Handler route(Req r, boolean backendPort) {
        String h = r.host, p = r.path;
        if (backendPort || h.endsWith(".example")) {
            if (p.equals("/api/search")) return StubServer::backendSearch;
            if (p.equals("/api/artist")) return StubServer::backendArtist;
            if (p.equals("/api/stream")) return StubServer::backendStream;
            if (p.equals("/api/user/sync")) return StubServer::userSync;
        } else if (h.equals("music.youtube.com") || h.equals("www.youtube.com")) {
            if (p.equals("/youtubei/v1/search")) return StubServer::ytSearch;
            if (p.equals("/youtubei/v1/next")) return StubServer::ytNext;
            if (p.equals("/youtubei/v1/player")) return StubServer::ytPlayer;
            if (p.equals("/youtubei/v1/visitor_id")) return StubServer::ytVisitorId;
            if (p.equals("/watch")) return StubServer::ytWatchPage;
        } else if (h.endsWith(".googlevideo.com")) {
            if (p.equals("/videoplayback")) return r2 -> audio(r2, cat.byId(r2.p("id")));
        } else if (h.contains("piped")) {
            if (p.equals("/search")) return StubServer::pipedSearch;
            if (p.startsWith("/streams/")) return StubServer::pipedStreams;
            if (p.equals("/videoplayback")) return r2 -> audio(r2, cat.byId(r2.p("id")));
        } else if (h.equals("itunes.apple.com")) {
            if (p.equals("/search")) return StubServer::itunesSearch;
            if (p.matches("/[a-z]{2}/rss/topsongs/(limit=\\d+/)?json")) return StubServer::itunesTopSongs;
        } else if (h.equals("audio-ssl.itunes.apple.com")) {
            return r2 -> audio(r2, cat.byId(p.replaceAll(".*/|\\.\\w+$", "")));
        } else if (h.equals("lrclib.net")) {
            if (p.equals("/api/get")) return StubServer::lrclibGet;
            if (p.equals("/api/search")) return StubServer::lrclibSearch;
        } else if (h.equals("i.ytimg.com") || h.endsWith(".mzstatic.com") || h.equals("ui-avatars.com")) {
            return StubServer::image;
        }
        return r2 -> json(r2.ex, 404, Json.obj("error", "no stub for " + r2.host + r2.path));
    }

    // ---------------------------------------------------------------- shared helpers

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange ex, int code, Object value) throws Exception {
        send(ex, code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static String thumb(Catalogue.Track t) { return "https://i.ytimg.com/vi/" + t.id() + "/hqdefault.jpg"; }

    static String artwork(Catalogue.Track t, int size) {
        return "https://is1-ssl.mzstatic.com/image/thumb/Music/stub/" + t.trackId() + "/" + size + "x" + size + "bb.jpg";
    }

    static String mediaUrl(String host, Catalogue.Track t) {
        // Itag 140 is labelled audio/wav here, while on YouTube that itag is an AAC stream served
        // as audio/mp4.
        return "https://" + host + "/videoplayback?id=" + t.id() + "&itag=140&mime=audio%2Fwav";
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> bodyJson(Req r) {
        Object o = r.body.isBlank() ? null : Json.parse(r.body);
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
    }

    static Map<String, Object> runs(String... texts) {
        List<Object> l = new ArrayList<>();
        for (String t : texts) l.add(Json.obj("text", t));
        return Json.obj("runs", l);
    }

    // ---------------------------------------------------------------- app backend

    static Map<String, Object> backendTrack(Catalogue.Track t) {
        return Json.obj("id", t.id(), "title", t.title(), "artist", t.artist(), "album", t.album(),
                "durationMs", t.durationMs(), "artworkUrl", thumb(t), "primaryGenreName", t.genre());
    }

    static void backendSearch(Req r) throws Exception {
        List<Object> items = new ArrayList<>();
        for (Catalogue.Track t : cat.search(r.p("q"), r.limit(20))) items.add(backendTrack(t));
        json(r.ex, 200, Json.obj("query", r.p("q"), "count", (long) items.size(), "results", items));
    }

    static void backendArtist(Req r) throws Exception {
        List<Catalogue.Track> found = cat.byArtist(r.p("name"));
        if (found.isEmpty()) { json(r.ex, 404, Json.obj("error", "artist not found")); return; }
        List<Object> items = new ArrayList<>();
        for (Catalogue.Track t : found) items.add(backendTrack(t));
        json(r.ex, 200, Json.obj("name", found.get(0).artist(), "tracks", items));
    }

    static void backendStream(Req r) throws Exception {
        Catalogue.Track t = cat.byId(r.p("id"));
        if (t == null) t = cat.byTitleArtist(r.p("title"), r.p("artist"));
        audio(r, t);
    }

    static void userSync(Req r) throws Exception {
        if (r.method.equals("POST")) {
            Map<String, Object> data = bodyJson(r);
            String email = Catalogue.norm((String) data.get("email"));
            if (email.isEmpty()) { json(r.ex, 400, Json.obj("success", false, "error", "email missing")); return; }
            syncStore.put(email, data);
            json(r.ex, 200, Json.obj("success", true, "synced", true, "message", "stored for " + email,
                    "updatedAt", data.getOrDefault("updatedAt", System.currentTimeMillis())));
            return;
        }
        Object data = syncStore.get(Catalogue.norm(r.p("email")));
        if (data == null) { json(r.ex, 404, Json.obj("success", false, "error", "no data for " + r.p("email"))); return; }
        json(r.ex, 200, Json.obj("success", true, "synced", true, "data", data,
                "updatedAt", ((Map<?, ?>) data).get("updatedAt")));
    }

    // ---------------------------------------------------------------- YouTube InnerTube

    static void ytSearch(Req r) throws Exception {
        String query = String.valueOf(bodyJson(r).getOrDefault("query", ""));
        List<Object> items = new ArrayList<>();
        for (Catalogue.Track t : cat.search(query, 20)) {
            Map<String, Object> titleRun = Json.obj("text", t.title(),
                    "navigationEndpoint", Json.obj("watchEndpoint", Json.obj("videoId", t.id())));
            Map<String, Object> col0 = Json.obj("musicResponsiveListItemFlexColumnRenderer",
                    Json.obj("text", Json.obj("runs", List.of(titleRun))));
            Map<String, Object> col1 = Json.obj("musicResponsiveListItemFlexColumnRenderer",
                    Json.obj("text", runs("Canción", " • ", t.artist(), " • ", t.album(), " • ", t.length())));
            Map<String, Object> thumbs = Json.obj("thumbnails", List.of(Json.obj("url", thumb(t))));
            items.add(Json.obj("musicResponsiveListItemRenderer", Json.obj(
                    "playlistItemData", Json.obj("videoId", t.id()),
                    "flexColumns", List.of(col0, col1),
                    "thumbnail", Json.obj("musicThumbnailRenderer", Json.obj("thumbnail", thumbs)))));
        }
        json(r.ex, 200, Json.obj("contents", Json.obj("sectionListRenderer", Json.obj("contents",
                List.of(Json.obj("musicShelfRenderer", Json.obj("contents", items)))))));
    }

    static Map<String, Object> panelItem(Catalogue.Track t) {
        return Json.obj("playlistPanelVideoRenderer", Json.obj(
                "videoId", t.id(),
                "title", runs(t.title()),
                "longBylineText", runs(t.artist(), " • ", t.album()),
                "lengthText", runs(t.length()),
                "thumbnail", Json.obj("thumbnails", List.of(Json.obj("url", thumb(t))))));
    }

    static void ytNext(Req r) throws Exception {
        Catalogue.Track seed = cat.byId(String.valueOf(bodyJson(r).get("videoId")));
        List<Object> items = new ArrayList<>();
        if (seed != null) items.add(panelItem(seed)); // the queue starts with the seed, as on YouTube Music
        for (Catalogue.Track t : cat.related(seed)) items.add(panelItem(t));
        json(r.ex, 200, Json.obj("contents", Json.obj("playlistPanelRenderer", Json.obj("contents", items))));
    }

    static void ytPlayer(Req r) throws Exception {
        Catalogue.Track t = cat.byId(String.valueOf(bodyJson(r).get("videoId")));
        if (t == null) {
            json(r.ex, 200, Json.obj("playabilityStatus", Json.obj("status", "ERROR", "reason", "Video unavailable")));
            return;
        }
        Map<String, Object> format = Json.obj("itag", 140L, "url", mediaUrl(MEDIA_HOST, t),
                "mimeType", "audio/wav", "bitrate", 1411200L, "averageBitrate", 1411200L,
                "contentLength", String.valueOf(wav(t).length), "approxDurationMs", String.valueOf(AUDIO_SECONDS * 1000L));
        json(r.ex, 200, Json.obj(
                "playabilityStatus", Json.obj("status", "OK"),
                "videoDetails", Json.obj("videoId", t.id(), "title", t.title(), "author", t.artist()),
                "streamingData", Json.obj("adaptiveFormats", List.of(format))));
    }

    static String visitorData(String seed) {
        return Base64.getUrlEncoder().encodeToString(("stub-visitor:" + seed).getBytes(StandardCharsets.UTF_8));
    }

    static void ytVisitorId(Req r) throws Exception {
        String seed = String.valueOf(r.ex.getRequestHeaders().getFirst("User-Agent")).hashCode() + "";
        json(r.ex, 200, Json.obj("responseContext", Json.obj("visitorData", enc(visitorData(seed)))));
    }

    static void ytWatchPage(Req r) throws Exception {
        Catalogue.Track t = cat.byId(r.p("v"));
        String title = t == null ? "YouTube" : t.title() + " - " + t.artist() + " - YouTube";
        String html = "<!DOCTYPE html><html><head><title>" + title + "</title><script>ytcfg.set({\"VISITOR_DATA\":\""
                + visitorData(r.p("v")) + "\",\"STS\":" + LocalDate.now().toEpochDay() + "});</script></head><body></body></html>";
        send(r.ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- Piped

    static void pipedSearch(Req r) throws Exception {
        List<Object> items = new ArrayList<>();
        for (Catalogue.Track t : cat.search(r.p("q"), 20)) {
            items.add(Json.obj("url", "/watch?v=" + t.id(), "title", t.title(),
                    "uploaderName", t.artist(), "thumbnail", thumb(t), "duration", t.seconds()));
        }
        json(r.ex, 200, Json.obj("items", items));
    }

    static void pipedStreams(Req r) throws Exception {
        Catalogue.Track t = cat.byId(r.path.substring("/streams/".length()));
        if (t == null) { json(r.ex, 404, Json.obj("error", "Video unavailable")); return; }
        // Piped's real streams reply carries many more fields, such as video streams and
        // thumbnails. This one gives only the title, uploader, duration and a single audio stream.
        json(r.ex, 200, Json.obj("title", t.title(), "uploader", t.artist(), "duration", t.seconds(),
                "audioStreams", List.of(Json.obj("url", mediaUrl(r.host, t), "mimeType", "audio/wav", "bitrate", 1411200L))));
    }

    // ---------------------------------------------------------------- iTunes

    static void itunesSearch(Req r) throws Exception {
        List<Object> results = new ArrayList<>();
        for (Catalogue.Track t : cat.search(r.p("term"), Math.min(r.limit(50), 200))) {
            results.add(Json.obj("trackId", t.trackId(),
                    "artistName", t.artist(), "collectionName", t.album(), "trackName", t.title(),
                    "artworkUrl100", artwork(t, 100),
                    "previewUrl", "https://audio-ssl.itunes.apple.com/itunes-assets/preview/" + t.trackId() + ".wav",
                    "trackTimeMillis", t.durationMs(), "primaryGenreName", t.genre()));
        }
        json(r.ex, 200, Json.obj("resultCount", (long) results.size(), "results", results));
    }

    static void itunesTopSongs(Req r) throws Exception {
        Matcher m = Pattern.compile("limit=(\\d+)").matcher(r.path);
        int limit = m.find() ? Integer.parseInt(m.group(1)) : 10;
        List<Object> entries = new ArrayList<>();
        for (Catalogue.Track t : cat.topSongs.subList(0, Math.min(limit, cat.topSongs.size()))) {
            List<Object> images = new ArrayList<>();
            for (int size : new int[] {55, 60, 170}) {
                images.add(Json.obj("label", artwork(t, size)));
            }
            entries.add(Json.obj(
                    "im:name", Json.obj("label", t.title()),
                    "im:artist", Json.obj("label", t.artist()),
                    "im:image", images,
                    "id", Json.obj("attributes", Json.obj("im:id", String.valueOf(t.trackId()))),
                    "category", Json.obj("attributes", Json.obj("term", t.genre(), "label", t.genre()))));
        }
        json(r.ex, 200, Json.obj("feed", Json.obj("entry", entries)));
    }

    // ---------------------------------------------------------------- LRCLIB

    static Map<String, Object> lrclibRecord(Catalogue.Track t) {
        return Json.obj("id", t.trackId(), "trackName", t.title(), "artistName", t.artist(),
                "albumName", t.album(), "duration", t.durationMs() / 1000.0, "instrumental", false,
                "plainLyrics", t.plain(), "syncedLyrics", t.syncedLyrics() == null ? Json.NULL : t.syncedLyrics());
    }

    static void lrclibGet(Req r) throws Exception {
        Catalogue.Track t = cat.byTitleArtist(r.p("track_name"), r.p("artist_name"));
        boolean durationOk = true;
        if (t != null && !r.p("duration").isEmpty()) {
            durationOk = Math.abs(Double.parseDouble(r.p("duration")) - t.durationMs() / 1000.0) <= 2;
        }
        if (t == null || !durationOk || t.plain() == null) {
            json(r.ex, 404, Json.obj("code", 404L, "name", "TrackNotFound", "message", "Failed to find specified track"));
            return;
        }
        json(r.ex, 200, lrclibRecord(t));
    }

    static void lrclibSearch(Req r) throws Exception {
        List<Object> out = new ArrayList<>();
        for (Catalogue.Track t : cat.search(r.p("q"), 20)) if (t.plain() != null) out.add(lrclibRecord(t));
        json(r.ex, 200, out);
    }

    // ---------------------------------------------------------------- media

    /** A short 16-bit stereo 44.1 kHz WAV: a sine tone whose pitch depends on the track. */
    static byte[] wav(Catalogue.Track t) {
        // Every track plays for only AUDIO_SECONDS (5 s) of tone. The byte count therefore never
        // matches the durationMs that other replies report, whereas real media hosts send the
        // whole recording.
        int rate = 44100, frames = rate * AUDIO_SECONDS, dataLen = frames * 4;
        double freq = 220 * Math.pow(2, t.index() * 2 / 12.0);
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataLen);
        for (int i = 0; i < frames; i++) {
            double fade = Math.min(1, Math.min(i, frames - i) / (rate * 0.05));
            short v = (short) (Math.sin(2 * Math.PI * freq * i / rate) * 9000 * fade);
            b.putShort(v).putShort(v);
        }
        return b.array();
    }

    static void audio(Req r, Catalogue.Track t) throws Exception {
        if (t == null) { json(r.ex, 404, Json.obj("error", "unknown track")); return; }
        byte[] all = wav(t);
        int start = 0, end = all.length - 1, code = 200;
        String range = r.ex.getRequestHeaders().getFirst("Range");
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            // Only the first range of a multi-range header is served, as one 206 part. HTTP also
            // allows multipart/byteranges replies, which this stub never sends.
            String[] p = range.substring(6).split(",")[0].trim().split("-", 2);
            if (p[0].isEmpty()) {
                start = Math.max(0, all.length - Integer.parseInt(p[1]));
            } else {
                start = Integer.parseInt(p[0]);
                if (!p[1].isEmpty()) end = Math.min(end, Integer.parseInt(p[1]));
            }
            if (start >= all.length || start > end) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(r.ex, 416, "audio/wav", new byte[0]);
                return;
            }
            code = 206;
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        }
        byte[] part = java.util.Arrays.copyOfRange(all, start, end + 1);
        send(r.ex, code, "audio/wav", part);
    }

    /** A 64x64 solid-colour PNG; the colour comes from the requested path. */
    static void image(Req r) throws Exception {
        // Every image host gets back a 64x64 PNG, whatever the path asks for. A URL such as
        // hqdefault.jpg or 100x100bb.jpg therefore returns another size and format than the real
        // hosts send, for example a 480x360 JPEG for YouTube's hqdefault.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((r.path + r.p("name")).hashCode() % 360 / 360f, 0.5f, 0.8f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(r.ex, 200, "image/png", out.toByteArray());
    }
}
