/*
 * Shows the full player screen inside an animated visibility transition, opening on the tab held
 * in playerInitialTab. Closing sets isPlayerExpanded to false, and an artist tap both collapses
 * the player and switches currentScreen to that artist's page.
 */
package com.evlerix.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.evlerix.app.data.model.Artist
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.screens.PlayerScreen
import com.evlerix.app.ui.screens.PlayerTab

internal class PlayerAnimatedContent(
    private val viewModel: MainViewModel,
    private val playerInitialTab: MutableState<PlayerTab>,
    private val isPlayerExpanded: MutableState<Boolean>,
    private val currentScreen: MutableState<Screen>
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        val tab = playerInitialTab.value
        // Kept across recompositions without keys, since it only writes the MutableState captured
        // at construction.
        val close = remember { { isPlayerExpanded.value = false } }
        // Collapses the player before opening the artist page
        val onArtistClick = remember {
            { name: String ->
                isPlayerExpanded.value = false
                // The tapped name fills both Artist arguments.
                currentScreen.value = Screen.ArtistDetail(Artist(name, name))
            }
        }
        PlayerScreen(viewModel, close, tab, onArtistClick = onArtistClick)
    }
}
