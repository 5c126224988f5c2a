/*
 * Bundles profile fields, favorites, playlists, an optional eqPreset and recent tracks; updatedAt
 * defaults to zero when not given.
 */
package com.evlerix.app.data.model

data class UserSyncData(
    val email: String,
    val displayName: String,
    val photoUrl: String,
    val favorites: List<Track>,
    val playlists: List<PlaylistExport>,
    val eqPreset: String? = null,
    val recentHistory: List<Track> = emptyList(),
    val updatedAt: Long = 0
)
