package com.evlerix.app.ui.screens

import androidx.compose.runtime.State
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

/** Plays [track] with the current trending list as queue, then opens the player. */
internal class PlayTrackAction(
    private val viewModel: MainViewModel,
    private val track: Track,
    private val onNavigateToPlayer: () -> Unit,
    private val trending: State<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        // trending is read at tap time, so the queue is the list current then.
        viewModel.playTrack(track, trending.value)
        onNavigateToPlayer()
    }
}
