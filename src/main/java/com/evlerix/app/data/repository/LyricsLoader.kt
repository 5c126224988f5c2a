package com.evlerix.app.data.repository

import com.evlerix.app.data.model.Lyrics

import java.io.File

/**
 * LyricsLoader — handles lyrics fetch with disk cache.
 * Encapsulates file I/O + conversion logic.
 */
internal class LyricsLoader(
    private val artist: String,
    private val title: String,
    private val repository: MusicRepository,
    private val durationMs: Long
) {
    suspend fun load(): Lyrics? {
        // 1. Try disk cache first
        val safeArtist = artist.trim().lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "_")
        // Characters other than letters and digits of any script become underscores, so "AC/DC"
        // and "AC DC" both map to "ac_dc" and share one cache file.
        val safeTitle = title.trim().lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "_")
        
        val lyricsDir = File(repository.context.filesDir, "lyrics")
        if (!lyricsDir.exists()) lyricsDir.mkdirs()
        
        val lrcFile = File(lyricsDir, "${safeArtist}_${safeTitle}.lrc")
        
        // Empty files, read errors and unparsable or lineless lyrics all fall through to a network
        // fetch.
        if (lrcFile.exists() && lrcFile.length() > 0) {
            try {
                val content = lrcFile.readText()
                val lyrics = repository.api.parseLrcText(content, title, artist)
                if (lyrics != null && lyrics.lines.isNotEmpty()) return lyrics
            } catch (_: Exception) {}
        }

        // 2. Not cached or invalid → fetch online
        val durationSec = if (durationMs > 0) durationMs / 1000 else 0L
        // Whole seconds, truncated, or 0 when unknown: 215900 ms becomes 215.
        val lyrics = repository.api.getLyrics(title, artist, durationSec)
        
        // 3. Save to cache if found
        if (lyrics != null && lyrics.lines.isNotEmpty()) {
            try {
                val sb = StringBuilder()
                for (line in lyrics.lines) {
                    val mins = line.timeMs / 1000 / 60
                    val secs = (line.timeMs / 1000) % 60
                    val ms = (line.timeMs % 1000) / 10
                    // Hundredths are truncated, so 83456 ms is written as [01:23.45].
                    // Plain lyrics are stored untimed, so they load back as plain
                    val timeTag = if (lyrics.isSynced) String.format(java.util.Locale.US, "[%02d:%02d.%02d]", mins, secs, ms) else ""
                    sb.append("$timeTag${line.text}\n")
                }
                // Overwrites any invalid cached file; a failed write still returns the fetched
                // lyrics.
                lrcFile.writeText(sb.toString())
            } catch (_: Exception) {}
        }
        
        return lyrics
    }
}
