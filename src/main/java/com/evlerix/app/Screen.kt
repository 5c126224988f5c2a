package com.evlerix.app

import com.evlerix.app.data.model.Album
import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.Playlist

/** Every place MainContent can show; the detail screens carry what they show. */
sealed class Screen {
    object Home : Screen()
    object Explore : Screen()
    object Search : Screen()
    object Library : Screen()
    object Playlists : Screen()
    object Favorites : Screen()
    object Artists : Screen()
    object Albums : Screen()
    object LocalTracks : Screen()
    object Queue : Screen()
    object Lyrics : Screen()
    object Equalizer : Screen()
    object Settings : Screen()
    object Sources : Screen()
    data class PlaylistDetail(val playlist: Playlist) : Screen()
    data class ArtistDetail(val artist: Artist) : Screen()
    data class AlbumDetail(val album: Album) : Screen()
}
