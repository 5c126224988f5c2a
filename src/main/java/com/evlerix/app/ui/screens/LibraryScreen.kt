/*
 * Lays out the library tab as a lazy column of two items, the header and the navigation card, and
 * defines the row used inside that card. The view model's flows are collected once here and passed
 * down as State holders, so each item reads only the values it shows and recomposes on its own.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.BgDeep
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.TextPrimary

/** The library tab: its header (sources, settings) and the card of library lists. */
@Composable
fun LibraryScreen(
    viewModel: MainViewModel,
    onNavigateToPlaylists: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    onNavigateToArtists: () -> Unit,
    onNavigateToAlbums: () -> Unit,
    onNavigateToLocalTracks: () -> Unit,
    onNavigateToSources: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToExplore: () -> Unit
) {
    // Collected as State objects: the header and the card read .value where they show it.
    val currentUser = viewModel.currentUser.collectAsState()
    val playlists = viewModel.playlists.collectAsState()
    val favorites = viewModel.favoriteTracks.collectAsState()

    // spacedBy puts 16dp between the header and the card. The 100dp bottom content padding adds
    // scrollable space after the card, so it can scroll up from the bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(BgDeep).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { LibraryHeader(onNavigateToSources, onNavigateToSettings, currentUser)(this) }
        item {
            // Arguments are positional and five of them are plain () -> Unit lambdas, so
            // reordering them here or in LibraryNavCard still compiles but wires rows to the wrong
            // screens.
            LibraryNavCard(
                onNavigateToPlaylists, onNavigateToArtists, onNavigateToAlbums, onNavigateToFavorites,
                viewModel, onNavigateToLocalTracks, playlists, favorites
            )
        }
    }
}

/** One row of the library card: icon, title, an optional count or note, and a chevron. */
@Composable
internal fun LibraryNavRow(title: String, subtitle: String? = null, icon: ImageVector, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the touch target and ripple.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = TextPrimary, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        // The weight takes the leftover width, which pushes the chevron to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            // A null subtitle adds no second line, so rows without a count stay shorter; an empty
            // string would still add an empty Text.
            if (subtitle != null) {
                Text(subtitle, color = BlueMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = BlueMuted)
    }
}
