/*
 * Immutable track record that derives a minutes:seconds duration string from durationMs and a
 * cleaned title via sanitizeTrackTitle.
 */
package com.evlerix.app.data.model

// ── Track ──────────────────────────────────────────────────────────────────

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val durationMs: Long = 0L,
    val artworkUrl: String = "",
    val streamUrl: String = "",
    val previewUrl: String = "",
    val source: String = "streaming",
    val isFavorite: Boolean = false,
    val localUri: String? = null,
    val genre: String = "",
    val sourceId: String = "local",
    val sourceTrackId: String = "",
    val canonicalUri: String = "",
    val playbackMode: String = "DIRECT_STREAM",
    val badgeText: String = ""
) {
    val durationFormatted: String
        get() {
            // Integer division truncates, so 61999 ms becomes 61 s.
            val s = durationMs / 1000
            val m = s / 60
            val sec = s % 60
            // Minutes have no hour rollover: 3725000 ms gives 3725 s, 62 min, 5 s, shown as
            // "62:05".
            return "%d:%02d".format(m, sec)
        }

    // Falls back to the raw title when sanitizing leaves nothing
    val cleanTitle: String
        get() = sanitizeTrackTitle(title).ifEmpty { title }
}
