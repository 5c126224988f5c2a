/*
 * Toggles one fixed track's favorite state in the view model each time this is invoked.
 */
package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class ToggleFavoriteAction(
    private val viewModel: MainViewModel,
    private val track: Track,
) : () -> Unit {
    override fun invoke() { viewModel.toggleFavorite(track) }
}
