// Stand-in for the NewPipe extractor library (not obtainable here), written from Evlerix's callers.

package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.google.gson.*;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

/**
 * Reads a video's audio streams: POSTs an InnerTube player request for the id in the watch URL
 * through the Downloader given to NewPipe.init, and keeps the audio entries of
 * streamingData.adaptiveFormats that carry a direct URL.
 */
public class YoutubeStreamExtractor extends StreamExtractor {
    static final String PLAYER_URL = "https://www.youtube.com/youtubei/v1/player?prettyPrint=false";
    static final String CLIENT_VERSION = "2.20250101.00.00";
    private static final Pattern ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");

    private List<AudioStream> audioStreams;

    public YoutubeStreamExtractor(String url) {
        super(url);
    }

    /** The 11-character video id in a watch, youtu.be, shorts or embed URL. */
    public static String videoId(String url) throws ExtractionException {
        Matcher m = ID.matcher(url == null ? "" : url);
        if (!m.find()) throw new ExtractionException("no YouTube video id in " + url);
        return m.group(1);
    }

    public String getId() throws ExtractionException {
        return videoId(getUrl());
    }

    @Override
    public void fetchPage() throws IOException, ExtractionException {
        Downloader downloader = NewPipe.getDownloader();
        if (downloader == null) throw new ExtractionException("NewPipe.init(downloader) was not called");

        JsonObject client = new JsonObject();
        client.addProperty("clientName", "WEB");
        client.addProperty("clientVersion", CLIENT_VERSION);
        JsonObject context = new JsonObject();
        context.add("client", client);
        JsonObject body = new JsonObject();
        body.add("context", context);
        body.addProperty("videoId", getId());

        Map<String, List<String>> headers = new LinkedHashMap<>();
        headers.put("Content-Type", List.of("application/json"));

        Response response = downloader.execute(new Request("POST", PLAYER_URL, headers,
                body.toString().getBytes(StandardCharsets.UTF_8)));
        if (response.responseCode() != 200) {
            throw new ExtractionException("player request failed: HTTP " + response.responseCode());
        }

        JsonObject root;
        try {
            root = JsonParser.parseString(response.responseBody()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ExtractionException("player response is not a JSON object", e);
        }
        JsonObject playability = root.getAsJsonObject("playabilityStatus");
        String status = playability != null && playability.has("status") ? playability.get("status").getAsString() : "";
        if (!status.equals("OK")) {
            String reason = playability != null && playability.has("reason") ? playability.get("reason").getAsString() : status;
            throw new ExtractionException("video not playable: " + reason);
        }

        List<AudioStream> found = new ArrayList<>();
        JsonObject streamingData = root.getAsJsonObject("streamingData");
        JsonArray formats = streamingData == null ? null : streamingData.getAsJsonArray("adaptiveFormats");
        if (formats != null) {
            for (JsonElement e : formats) {
                if (!e.isJsonObject()) continue;
                JsonObject f = e.getAsJsonObject();
                String mime = text(f, "mimeType");
                String url = text(f, "url");
                if (!mime.startsWith("audio/") || url.isEmpty()) continue;
                int bitrate = f.has("averageBitrate") ? f.get("averageBitrate").getAsInt()
                        : f.has("bitrate") ? f.get("bitrate").getAsInt() : 0;
                int itag = f.has("itag") ? f.get("itag").getAsInt() : 0;
                found.add(new AudioStream(url, MediaFormat.fromMimeType(mime), itag, bitrate));
            }
        }
        audioStreams = found;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    @Override
    public List<AudioStream> getAudioStreams() throws ExtractionException {
        if (audioStreams == null) throw new ExtractionException("fetchPage() was not called");
        return audioStreams;
    }
}
