/*
 * Starts playback of one track with the current history list as its context, and only then calls
 * the navigation callback.
 */
package com.evlerix.app.ui.screens

import androidx.compose.runtime.State
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class PlayHistoryTrackAction(
    val viewModel: MainViewModel,
    val track: Track,
    val onNavigateToPlayer: () -> Unit,
    val history: State<List<Track>>
)

internal operator fun PlayHistoryTrackAction.invoke() {
        viewModel.playTrack(track, history.value); onNavigateToPlayer()
    }
