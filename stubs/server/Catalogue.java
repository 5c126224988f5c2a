// Stub helper (part of the stand-in servers in stubs/): loads stubs/catalogue.json, the one
// data file behind every stand-in service, and answers the look-ups they share (text search,
// related tracks, find by id/title).

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.*;

final class Catalogue {

    record Track(int index, String id, long trackId, String title, String artist, String album,
                 String genre, long durationMs, String syncedLyrics, String plainLyrics) {

        long seconds() { return durationMs / 1000; }

        /** "m:ss", as YouTube Music shows durations. */
        String length() { return String.format("%d:%02d", seconds() / 60, seconds() % 60); }

        String text() { return norm(title + " " + artist + " " + album + " " + genre); }

        /** Plain lyrics, derived from the synced lines when only those exist. */
        String plain() {
            if (plainLyrics != null) return plainLyrics;
            return syncedLyrics == null ? null : syncedLyrics.replaceAll("(?m)^\\[[^\\]]*\\]\\s?", "");
        }
    }

    final List<Track> tracks = new ArrayList<>();
    final List<Track> topSongs = new ArrayList<>();
    private final Set<String> stopWords = new HashSet<>();

    @SuppressWarnings("unchecked")
    Catalogue(Path file) throws Exception {
        Map<String, Object> root = (Map<String, Object>) Json.parse(Files.readString(file, StandardCharsets.UTF_8));
        for (Object w : (List<Object>) root.get("stopWords")) stopWords.add(norm((String) w));
        for (Object o : (List<Object>) root.get("tracks")) {
            Map<String, Object> t = (Map<String, Object>) o;
            tracks.add(new Track(tracks.size(), (String) t.get("id"), (Long) t.get("trackId"),
                    (String) t.get("title"), (String) t.get("artist"), (String) t.get("album"),
                    (String) t.get("genre"), (Long) t.get("durationMs"),
                    lines(t.get("syncedLyrics")), lines(t.get("plainLyrics"))));
        }
        for (Object id : (List<Object>) root.get("topSongs")) topSongs.add(byId((String) id));
    }

    @SuppressWarnings("unchecked")
    private static String lines(Object v) {
        return v == null ? null : String.join("\n", (List<String>) v);
    }

    /** Lower case, accents removed, so "Ámbar" matches "ambar". */
    static String norm(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    Track byId(String id) {
        for (Track t : tracks) if (t.id.equals(id) || String.valueOf(t.trackId).equals(id)) return t;
        return null;
    }

    Track byTitleArtist(String title, String artist) {
        for (Track t : tracks)
            if (norm(t.title).equals(norm(title)) && norm(t.artist).equals(norm(artist))) return t;
        return null;
    }

    List<Track> byArtist(String name) {
        String n = norm(name);
        List<Track> out = new ArrayList<>();
        if (n.isEmpty()) return out;
        for (Track t : tracks) {
            String a = norm(t.artist);
            if (a.equals(n) || a.contains(n) || n.contains(a)) out.add(t);
        }
        return out;
    }

    /**
     * Text search over title, artist, album and genre. Stop words and bare numbers are ignored;
     * a query made only of those ("top hits 2024") returns the top-songs chart. Otherwise tracks
     * holding every word come first; if there are none, tracks holding any word, most words first.
     * No matching word gives an empty list.
     */
    List<Track> search(String query, int limit) {
        List<String> words = new ArrayList<>();
        for (String w : norm(query).split("[^\\p{L}\\p{N}]+"))
            if (!w.isEmpty() && !w.matches("\\d+") && !stopWords.contains(w)) words.add(w);
        if (words.isEmpty()) {
            return norm(query).isEmpty() ? List.of() : topSongs.subList(0, Math.min(limit, topSongs.size()));
        }
        List<Track> all = new ArrayList<>();
        List<Track> some = new ArrayList<>();
        for (Track t : tracks) {
            int hits = score(t, words);
            if (hits == words.size()) all.add(t);
            else if (hits > 0) some.add(t);
        }
        List<Track> out = all;
        if (out.isEmpty()) {
            some.sort(Comparator.comparingInt((Track t) -> -score(t, words)));
            out = some;
        }
        return out.subList(0, Math.min(limit, out.size()));
    }

    private static int score(Track t, List<String> words) {
        String text = t.text();
        int n = 0;
        for (String w : words) if (text.contains(w)) n++;
        return n;
    }

    /** Every other track: same artist first, then same genre, then the rest in catalogue order. */
    List<Track> related(Track seed) {
        List<Track> out = new ArrayList<>(tracks);
        if (seed == null) return out;
        out.remove(seed);
        out.sort(Comparator.comparingInt((Track t) ->
                t.artist.equals(seed.artist) ? 0 : t.genre.equals(seed.genre) ? 1 : 2));
        return out;
    }
}
