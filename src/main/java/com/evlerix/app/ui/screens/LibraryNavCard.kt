/*
 * Renders a rounded, glass-styled card inside a lazy list item that lists five library
 * destinations, with thin dividers between them. Each row hands its tap to a navigation callback
 * supplied by the caller, and the device row calls the view model before navigating. The playlist
 * and favorite counts are read through the passed State objects during composition, so the card
 * recomposes when either list changes.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evlerix.app.data.model.Playlist
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.glassBorder
import com.evlerix.app.ui.theme.glassSurface

/**
 * Card of library navigation rows; the counts are shown only when the lists are not empty.
 */
@Composable
internal fun LazyItemScope.LibraryNavCard(
    onNavigateToPlaylists: () -> Unit,
    onNavigateToArtists: () -> Unit,
    onNavigateToAlbums: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    viewModel: MainViewModel,
    onNavigateToLocalTracks: () -> Unit,
    playlists: State<List<Playlist>>,
    favorites: State<List<Track>>
) {
    // Clipping comes before the background so the fill is cut to the 16dp corners. The border
    // reuses the same shape so the outline follows those corners. The padding comes last, so it
    // adds space inside the border rather than outside it.
    val cardModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(glassSurface)
        .border(1.dp, glassBorder, RoundedCornerShape(16.dp))
        .padding(vertical = 4.dp)
    // Top arrangement and Start alignment are the Column defaults, and the rows stack in the order
    // written.
    Column(modifier = cardModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The count is turned into text, so three playlists give the subtitle "3".
        LibraryNavRow(
            title = "Playlists",
            subtitle = if (playlists.value.isNotEmpty()) playlists.value.size.toString() else null,
            icon = Icons.AutoMirrored.Filled.QueueMusic,
            onClick = onNavigateToPlaylists
        )
        // The divider is inset 16dp on each side so it stops short of the card edges. The same
        // 0.5dp divider separates every pair of rows, which makes four dividers for five rows.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = glassBorder
        )
        // The artist and album rows pass no subtitle argument, so they show no count.
        LibraryNavRow(title = "Artistas", icon = Icons.Default.Mic, onClick = onNavigateToArtists)
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = glassBorder
        )
        LibraryNavRow(title = "Álbumes", icon = Icons.Default.Album, onClick = onNavigateToAlbums)
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = glassBorder
        )
        // Favorites follow the same rule as playlists: an empty list passes null instead of "0".
        LibraryNavRow(
            title = "Canciones favoritas",
            subtitle = if (favorites.value.isNotEmpty()) favorites.value.size.toString() else null,
            icon = Icons.Default.Favorite,
            onClick = onNavigateToFavorites
        )
        // This last divider sits above the device row.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = glassBorder
        )
        // Rescan local audio before opening the local tracks screen
        LibraryNavRow(
            title = "En el dispositivo", subtitle = "Audio local", icon = Icons.Default.Folder,
            onClick = { viewModel.scanLocalTracks(); onNavigateToLocalTracks() })
    }
}
