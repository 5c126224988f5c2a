/*
 * Shows the liked tracks as a scrolling list under a top bar. It reads the favourites list and the
 * current track from MainViewModel as Compose state, so the screen recomposes when either one
 * changes. Each row calls back into the view model to play, unlike or queue its track, and playing
 * also calls onPlayTrack. When the list is empty, a message takes the place of the rows, but the
 * header item stays.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.components.TrackItem
import com.evlerix.app.ui.theme.BgDeep
import com.evlerix.app.ui.theme.BlueMuted

/**
 * Lists the liked tracks. Tapping one plays it and opens the player through onPlayTrack;
 * onNavigateBack is handed to the top bar.
 */
@Composable
fun FavoritesScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onPlayTrack: () -> Unit
) {
    // The State object is kept alongside its delegated value so the header item gets the State
    // itself rather than a snapshot of the list.
    val favoritesState = viewModel.favoriteTracks.collectAsState()
    val favorites by favoritesState
    // Used only to compare ids and mark the row that is playing; when it is null, no row is
    // marked.
    val currentTrack by viewModel.currentTrack.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDeep)
    ) {
        EvlerixTopBar("Tus Me Gusta", onNavigateBack)

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp)
        ) {
            // The header is added before the empty check, so it is the first item whether or not
            // there are favourites.
            item { FavoritesHeaderItem(favoritesState, viewModel, onPlayTrack) }

            if (favorites.isEmpty()) {
                item { EmptyFavoritesMessage() }
            } else {
                // No key is given, so rows are identified by their position in the list.
                items(favorites) { track ->
                    FavoriteTrackRow(
                        track = track,
                        currentTrack = currentTrack,
                        onClick = {
                            // Play the tapped track with the favorites list as the queue
                            viewModel.playTrack(track, favorites)
                            onPlayTrack()
                        },
                        onToggleFavorite = { viewModel.toggleFavorite(track) },
                        onAddToQueue = { viewModel.addToQueue(track) }
                    )
                }
            }
        }
    }
}

/** Shown in place of the rows while there are no favourites. */
@Composable
private fun EmptyFavoritesMessage() {
    Text(
        "Aún no tienes canciones favoritas. Toca el corazón de una canción para guardarla.",
        modifier = Modifier.padding(vertical = 24.dp),
        color = BlueMuted,
        style = MaterialTheme.typography.bodyMedium
    )
}

/** A liked track's row: the heart shows filled, and removes it from the list. */
@Composable
private fun FavoriteTrackRow(
    track: Track,
    currentTrack: Track?,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToQueue: () -> Unit
) {
    // isFavorite is fixed at true because every row here comes from the favourites list. The
    // current-track match compares ids, so a different Track instance with the same id still shows
    // as playing.
    TrackItem(
        track = track,
        isCurrentTrack = currentTrack?.id == track.id,
        isFavorite = true,
        onPlay = onClick,
        onToggleFavorite = onToggleFavorite,
        onAddToQueue = onAddToQueue
    )
}
