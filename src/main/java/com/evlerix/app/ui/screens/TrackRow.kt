package com.evlerix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.TrackItem

/**
 * A track row that plays [track] with [currentTrackList] as the queue and opens the player; it
 * also likes the track and adds it to the queue.
 */
@Composable
fun TrackRow(
    track: Track,
    viewModel: MainViewModel,
    currentTrackList: List<Track>,
    onNavigateToPlayer: () -> Unit,
    currentTrackId: String?
) {
    val favorites by viewModel.favoriteTracks.collectAsState()
    TrackItem(
        track = track,
        isCurrentTrack = track.id == currentTrackId,
        isFavorite = favorites.any { it.id == track.id },
        onPlay = {
            viewModel.playTrack(track, currentTrackList)
            onNavigateToPlayer()
        },
        onToggleFavorite = ToggleFavoriteAction(viewModel, track),
        onAddToQueue = AddToQueueAction(viewModel, track)
    )
}
