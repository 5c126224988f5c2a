/*
 * Plays the chosen track with the recommendation list given at construction as its context, then
 * runs the navigation callback.
 */
package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class RecommendationPlayAction(
    val viewModel: MainViewModel,
    val track: Track,
    val recsToShow: List<Track>,
    val onNavigateToPlayer: () -> Unit
)

internal operator fun RecommendationPlayAction.invoke() {
        viewModel.playTrack(track, recsToShow)
        onNavigateToPlayer()
    }
