/*
 * Plays an artist's track list from its first track, then opens the player.
 */
package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class PlayArtistTracksAction(
    private val artistTracks: List<Track>,
    private val viewModel: MainViewModel,
    private val onNavigateToPlayer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // With no tracks it does nothing, so neither playback nor navigation starts.
        if (artistTracks.isNotEmpty()) {
            viewModel.playQueue(artistTracks, 0)
            onNavigateToPlayer()
        }
    }
}
