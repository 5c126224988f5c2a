/*
 * Immutable artist record that nests top tracks, albums and similar artists, with every optional
 * field defaulting to empty.
 */
package com.evlerix.app.data.model

data class Artist(
    val id: String,
    val name: String,
    val artworkUrl: String = "",
    val bio: String = "",
    val topTracks: List<Track> = emptyList(),
    val albums: List<Album> = emptyList(),
    val similarArtists: List<Artist> = emptyList(),
)
