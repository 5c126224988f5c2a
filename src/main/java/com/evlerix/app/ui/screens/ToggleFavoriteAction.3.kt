package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class ToggleFavoriteAction(
    private val viewModel: MainViewModel,
    private val track: Track
) : () -> Unit {
    /**
     * Binds one track so each row gets its own toggle handler.
     */
    override fun invoke() {
        viewModel.toggleFavorite(track)
    }
}
