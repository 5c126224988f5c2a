/*
 * Describes one stream option by its itag, URL, bitrate and an audio-only flag.
 */
package com.evlerix.app.data.remote

data class Candidate(val itag: Int, val url: String, val bitrate: Int, val isAudioOnly: Boolean)
