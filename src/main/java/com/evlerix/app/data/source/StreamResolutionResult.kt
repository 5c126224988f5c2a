package com.evlerix.app.data.source

/**
 * Result of a stream resolution attempt.
 */
data class StreamResolutionResult(
    val streamUrl: String?,
    val deepLinkUrl: String? = null,
    val playbackMode: PlaybackMode = PlaybackMode.DIRECT_STREAM,
    val errorMessage: String? = null,
    val canonicalUri: String? = null
)
