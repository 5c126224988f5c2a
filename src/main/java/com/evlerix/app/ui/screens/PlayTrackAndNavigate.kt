/*
 * Wraps a track tap as a no-argument function object, so it can be passed wherever a () -> Unit
 * click handler is expected. When invoked, it starts playback of the tapped track and then runs
 * the navigation callback.
 */
package com.evlerix.app.ui.screens

import androidx.compose.runtime.State
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class PlayTrackAndNavigate(
    private val viewModel: MainViewModel,
    private val track: Track,
    private val onNavigateToPlayer: () -> Unit,
    private val localTracks: State<List<Track>>
) : () -> Unit {
    override fun invoke() {
        // localTracks.value is read at invoke time, so playback receives the list as it is at the
        // tap, not as it was when this object was built.
        viewModel.playTrack(track, localTracks.value)
        onNavigateToPlayer()
    }
}
