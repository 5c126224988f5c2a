package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.theme.BgDeep

/**
 * Lists the liked tracks. Tapping one plays it and opens the player through onNavigateToPlayer;
 * onBack is handed to the top bar.
 */
@Composable
fun FavoritesScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onNavigateToPlayer: () -> Unit
) {
    // Collected as state, so the list recomposes whenever favorites change, such as when
    // toggleFavorite removes a row.
    val favorites by viewModel.favoriteTracks.collectAsState()
    // Each row receives the current track, so a track change recomposes the rows.
    val currentTrack by viewModel.currentTrack.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDeep)
    ) {
        EvlerixTopBar("Tus Me Gusta", onBack)

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp)
        ) {
            // The header is always the first item, even when there are no favorites.
            item { FavoritesHeader(favorites, viewModel, onNavigateToPlayer) }

            // With no favorites, a single message item takes the place of the rows.
            if (favorites.isEmpty()) {
                item { EmptyFavoritesMessage() }
            } else {
                items(favorites) { track ->
                    FavoriteTrackRow(
                        track = track,
                        currentTrack = currentTrack,
                        onClick = {
                            // Play the tapped track with the favorites list as the queue
                            viewModel.playTrack(track, favorites)
                            onNavigateToPlayer()
                        },
                        onToggleFavorite = { viewModel.toggleFavorite(track) },
                        onAddToQueue = { viewModel.addToQueue(track) }
                    )
                }
            }
        }
    }
}
