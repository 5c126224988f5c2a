/*
 * Immutable album record whose optional fields default to an empty string or zero.
 */
package com.evlerix.app.data.model

data class Album(
    val id: String,
    val title: String,
    val artist: String,
    val artworkUrl: String = "",
    val year: String = "",
    val trackCount: Int = 0,
)
