package com.evlerix.app.data.source

/**
 * Metadata about a music source.
 */
data class SourceMetadata(
    val sourceId: String,
    val displayName: String,
    val description: String,
    val badgeText: String,          // Short badge
    val playbackMode: PlaybackMode, // How playback works for this source
    val capabilities: SourceCapabilities,
    val isConfigurable: Boolean = false
)
