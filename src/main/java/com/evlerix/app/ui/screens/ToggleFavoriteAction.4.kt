package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

/**
 * Binds one track so each call runs toggleFavorite on it.
 */
private class ToggleFavoriteAction(
    private val viewModel: MainViewModel,
    private val track: Track,
) : () -> Unit {
        override fun invoke() = viewModel.toggleFavorite(track)
}
