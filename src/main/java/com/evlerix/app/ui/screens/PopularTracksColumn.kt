/*
 * Shows an artist's popular tracks as a vertical list of at most eight rows, each drawn by
 * TopTrackItem. PopularTracksColumn reads the current-track and favorites State values during
 * composition, so changes to either recompose the column. Each row compares ids to mark the
 * playing and liked track, and builds remembered callbacks that forward to MainViewModel.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.TrackItem

internal class PopularTracksColumn(
    private val artistTracks: List<Track>,
    private val viewModel: MainViewModel,
    private val onNavigateToPlayer: () -> Unit,
    private val currentTrack: State<Track?>,
    private val favoriteTracks: State<List<Track>>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With fewer than eight tracks all are shown, and an empty list gives an empty column;
            // every row still gets the full artistTracks list as its play queue.
            artistTracks.take(8).forEach { track ->
                TopTrackItem(track, viewModel, artistTracks, onNavigateToPlayer, currentTrack.value, favoriteTracks.value)
            }
        }
    }
}

/** One popular-track row of an artist: plays it with the artist's tracks as the queue, likes it, queues it. */
@Composable
internal fun TopTrackItem(
    track: Track,
    viewModel: MainViewModel,
    artistTracks: List<Track>,
    onNavigateToPlayer: () -> Unit,
    currentTrack: Track?,
    favoriteTracks: List<Track>
) {
    // A null current track means no row is marked as playing.
    val isCurrent = currentTrack?.id == track.id
    // Linear scan per row, so cost is the favorites count per row.
    val isFav = favoriteTracks.any { it.id == track.id }
    // The lambda instance is kept across recompositions until any key changes; play is requested
    // before navigating.
    val onPlay = remember(viewModel, track, artistTracks, onNavigateToPlayer) {
        { viewModel.playTrack(track, artistTracks); onNavigateToPlayer() }
    }
    // Keyed only on viewModel and track, since these actions need nothing else.
    val onToggleFavorite = remember(viewModel, track) { { viewModel.toggleFavorite(track) } }
    val onAddToQueue = remember(viewModel, track) { { viewModel.addToQueue(track) } }
    TrackItem(
        track = track,
        isCurrentTrack = isCurrent,
        isFavorite = isFav,
        onPlay = onPlay,
        onToggleFavorite = onToggleFavorite,
        onAddToQueue = onAddToQueue
    )
}
