/*
 * Builds a two-column album grid and an album page, both derived only from the album field of
 * tracks rather than from any stored album list. The grid merges the favourite, history and
 * trending flows, groups them by trimmed album title and turns each group into an Album. The page
 * merges the same lists with the artist's fetched tracks and keeps those whose trimmed album
 * equals the Album's title. Because grid titles are already trimmed, an Album opened from the grid
 * finds at least the tracks it was built from. Each derived list is remembered against the lists
 * it reads, so any new emission rebuilds it.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evlerix.app.R
import com.evlerix.app.data.model.Album
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.ArtworkImage
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.components.TrackItem
import com.evlerix.app.ui.theme.BgDeep
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.TextPrimary

/**
 * The albums of the tracks the user has (favourites, history, trending), grouped by album title as
 * the artist page groups them; a tap opens the album.
 */
@Composable
fun AlbumsScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToAlbum: (Album) -> Unit
) {
    // Each collectAsState subscribes to a flow, and every emission recomposes the screen and
    // invalidates the remembered album list below.
    val favorites by viewModel.favoriteTracks.collectAsState()
    val history by viewModel.historyTracks.collectAsState()
    val trending by viewModel.trendingTracks.collectAsState()

    // Tracks with a blank album, or one equal to "Dispositivo" in any case, are dropped. Grouping
    // trims titles, so " Blue" and "Blue" form one album, and the result is sorted
    // case-insensitively. A track present in both favourites and history is counted once, because
    // trackCount uses distinct ids.
    val albums = remember(favorites, history, trending) {
        (favorites + history + trending)
            .filter { !it.album.isBlank() && !it.album.equals("Dispositivo", ignoreCase = true) }
            .groupBy { it.album.trim() }
            .map { (albumTitle, tracks) ->
                val artist = tracks.first().artist
                // The artist comes from the first track of the group, and favourites come before
                // history and trending. With artist "A" and title "Blue", the id is "A_Blue". The
                // artwork is the first non-empty URL in the group, or "" when no track has one.
                Album(
                    id = "${artist}_$albumTitle",
                    title = albumTitle,
                    artist = artist,
                    artworkUrl = tracks.firstOrNull { it.artworkUrl.isNotEmpty() }?.artworkUrl ?: "",
                    trackCount = tracks.distinctBy { it.id }.size
                )
            }
            .sortedBy { it.title.lowercase() }
    }

    Column(modifier = Modifier.fillMaxSize().background(BgDeep)) {
        EvlerixTopBar("Álbumes", onNavigateBack)
        // An empty list, for example when every track has a blank album, shows a message instead
        // of the grid.
        if (albums.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text("Aún no tienes álbumes en tu colección.", color = BlueMuted, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // Two fixed columns share the width equally after the 16.dp side padding and the 14.dp
            // gap. The 100.dp bottom padding leaves scroll room below the last row.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Keying cells by album id keeps each cell's identity when the sorted list
                // changes.
                items(albums, key = { it.id }) { album ->
                    Column(
                        modifier = Modifier.clickable { onNavigateToAlbum(album) },
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // aspectRatio(1f) makes the artwork as tall as the column is wide, so
                        // every cover is square.
                        ArtworkImage(album.artworkUrl, album.title, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp)))
                        Text(album.title, color = TextPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(album.artist, color = BlueMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * An album's page: the tracks whose album is [album]'s title, from the artist's profile and the
 * user's lists. Play plays them all; a row plays from that track.
 */
@Composable
fun AlbumDetailScreen(
    album: Album,
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onPlayTrack: () -> Unit
) {
    val favorites by viewModel.favoriteTracks.collectAsState()
    val history by viewModel.historyTracks.collectAsState()
    val trending by viewModel.trendingTracks.collectAsState()
    // currentTrack is compared by id to mark the playing row.
    val currentTrack by viewModel.currentTrack.collectAsState()
    // Keying on album.id resets the list to empty when a different album is shown, so one album's
    // artist tracks never appear under another.
    var artistTracks by remember(album.id) { mutableStateOf(emptyList<Track>()) }

    // The artist's tracks are fetched as the artist page fetches them; a failure leaves the user's lists.
    LaunchedEffect(album.id) {
        // The effect restarts whenever album.id changes and is cancelled when the screen leaves
        // composition. Only the second element of the profile pair is used.
        try {
            artistTracks = viewModel.getArtistProfile(album.artist).second
        } catch (_: Exception) {}
    }

    // Artist tracks come first, and distinctBy keeps the first copy of each id, so the
    // artist-profile version of a track wins over the copies in the user's lists. Unique ids are
    // also needed by the keyed LazyColumn below, which rejects duplicate keys.
    val albumTracks = remember(album, artistTracks, favorites, history, trending) {
        (artistTracks + favorites + history + trending)
            .filter { it.album.trim() == album.title }
            .distinctBy { it.id }
    }

    Column(modifier = Modifier.fillMaxSize().background(BgDeep)) {
        EvlerixTopBar(album.title, onNavigateBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            // The header receives the same merged list as the rows, so its Play button plays
            // exactly the tracks shown. It is invoked with this LazyItemScope.
            item { AlbumDetailHeader(album, albumTracks, viewModel, onPlayTrack)(this) }
            // Each row marks the favourite state by looking up its id in favourites. Each row gets
            // its own play, favourite and queue actions, built for that track.
            items(albumTracks, key = { it.id }) { track ->
                TrackItem(
                    track = track,
                    isCurrentTrack = currentTrack?.id == track.id,
                    isFavorite = favorites.any { it.id == track.id },
                    onPlay = PlayTrackClick(viewModel, track, albumTracks, onPlayTrack),
                    onToggleFavorite = ToggleFavoriteAction(viewModel, track),
                    onAddToQueue = AddToQueueAction(viewModel, track)
                )
            }
        }
    }
}
