/*
 * Binds one track and the saved-track list into a no-argument action that asks the view model to
 * play that track with the list.
 */
package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

private class PlaySavedTrackAction(
    private val viewModel: MainViewModel,
    private val track: Track,
    private val userSavedContent: List<Track>,
) : () -> Unit {
    override fun invoke() = viewModel.playTrack(track, userSavedContent)
}
