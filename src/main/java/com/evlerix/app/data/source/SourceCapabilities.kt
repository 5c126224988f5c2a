package com.evlerix.app.data.source

/**
 * Capability flags for a source.
 */
data class SourceCapabilities(
    val canSeek: Boolean = true,
    val canBackground: Boolean = true,
    val hasLyrics: Boolean = true,
    val hasEqualizer: Boolean = true,
    val hasCrossfade: Boolean = true,
    val isOffline: Boolean = false,
    val hasFullDuration: Boolean = true
)
