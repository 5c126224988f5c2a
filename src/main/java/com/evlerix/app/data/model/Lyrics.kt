/*
 * A list of lyric lines plus a flag marking them as synced.
 */
package com.evlerix.app.data.model

data class Lyrics(val isSynced: Boolean, val lines: List<LyricLine>)
