/*
 * Immutable playlist record; createdAt defaults to construction time in epoch milliseconds.
 */
package com.evlerix.app.data.model

data class Playlist(
    val id: Long,
    val title: String,
    val createdAt: Long = System.currentTimeMillis(),
    val trackCount: Int = 0,
    val coverUrl: String = ""
)
