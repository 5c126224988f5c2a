/*
 * How a track is played; the Piped adapter above reports DIRECT_STREAM.
 */
package com.evlerix.app.data.source

enum class PlaybackMode {
    DIRECT_STREAM, OFFICIAL_EMBED, DEEP_LINK, LOCAL_FILE
}
