/*
 * One lyric line paired with its timestamp in milliseconds.
 */
package com.evlerix.app.data.model

data class LyricLine(val timeMs: Long, val text: String)
