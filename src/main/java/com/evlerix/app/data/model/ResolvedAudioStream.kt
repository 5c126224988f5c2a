/*
 * Pairs a playable stream URL with its user agent; MIME defaults to audio/mp4.
 */
package com.evlerix.app.data.model

data class ResolvedAudioStream(
    val url: String,
    val userAgent: String,
    val mimeType: String = "audio/mp4"
)
