/*
 * Click handler that asks the view model to play its track within albumTracks, and only then calls
 * the navigation callback.
 */
package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class PlayTrackClick(
    private val viewModel: MainViewModel,
    private val track: Track,
    private val albumTracks: List<Track>,
    private val onNavigateToPlayer: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.playTrack(track, albumTracks)
        onNavigateToPlayer()
    }
}
