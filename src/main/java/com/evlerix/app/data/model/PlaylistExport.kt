package com.evlerix.app.data.model

// ── Playlist export ─────────────────────────────────────────────────────────

data class PlaylistExport(
    val title: String,
    val tracks: List<Track>
)
