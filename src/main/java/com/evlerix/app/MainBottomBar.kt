/*
 * Draws the app's bottom area: unless the full-screen player, settings or sources screen is
 * showing, it stacks a mini player for the current track above a rounded navigation dock. Track,
 * playing and buffering status arrive as State objects, and taps write back to playerInitialTab,
 * isPlayerExpanded and currentScreen, while playback commands go to the view model. Because invoke
 * reads each state's value, Compose recomposes the bar whenever those states change.
 */
package com.evlerix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.Track
import com.evlerix.app.playback.PlaybackStatus
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.MiniPlayer
import com.evlerix.app.ui.screens.PlayerTab

/**
 * Implements a composable function type, so an instance can be passed wherever a composable lambda
 * is expected; isFullScreenPlayer is a plain Boolean fixed at construction, so only a new instance
 * changes it.
 */
internal class MainBottomBar(
    private val isFullScreenPlayer: Boolean,
    private val currentScreen: MutableState<Screen>,
    private val viewModel: MainViewModel,
    private val currentTrack: State<Track?>,
    private val isPlaying: State<Boolean>,
    private val playbackStatus: State<PlaybackStatus>,
    private val playerInitialTab: MutableState<PlayerTab>,
    private val isPlayerExpanded: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The mini player and bottom bar are hidden on full-screen player, settings and sources screens
        if (!isFullScreenPlayer && currentScreen.value !is Screen.Settings && currentScreen.value !is Screen.Sources) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no current track, the mini player is skipped and only the navigation dock
                // is drawn.
                currentTrack.value?.let { track ->
                    val trackFavorite = viewModel.isTrackFavorite(track.id)
                    val isBuffering = playbackStatus.value == PlaybackStatus.BUFFERING
                    // The fraction is read only when MiniPlayer calls this lambda, not here;
                    // remember keyed on viewModel keeps the same lambda across recompositions.
                    val progress: () -> Float = remember(viewModel) { { viewModel.progressFraction.value } }
                    // No keys are needed because the lambda only captures MutableState objects
                    // that stay the same for this instance.
                    val onPlayerClick: () -> Unit = remember {
                        {
                            playerInitialTab.value = PlayerTab.PLAYER
                            isPlayerExpanded.value = true
                        }
                    }
                    val playPause: () -> Unit = remember(viewModel) { { viewModel.togglePlayPause() } }
                    val next: () -> Unit = remember(viewModel) { { viewModel.playNext() } }
                    // The artist callback switches currentScreen to an artist detail page built
                    // with the tapped name as both Artist arguments.
                    MiniPlayer(
                        track = track,
                        isPlaying = isPlaying.value,
                        progress = progress,
                        onPlayerClick = onPlayerClick,
                        onPlayPause = playPause,
                        onNext = next,
                        isLiked = trackFavorite,
                        onLike = remember(currentTrack, viewModel) { {
                            // Reads currentTrack at tap time rather than the track captured above,
                            // so the like applies to whichever track is current when tapped.
                            currentTrack.value?.let { viewModel.toggleFavorite(it) }
                        } },
                        isBuffering = isBuffering,
                        onArtistClick = remember {
                            { name: String -> currentScreen.value = Screen.ArtistDetail(Artist(name, name)) }
                        },
                        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 6.dp),
                    )
                }
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 0.dp)
                        .padding(bottom = 12.dp)
                        .navigationBarsPadding(),
                    shape = RoundedCornerShape(32.dp),
                    color = Color(0xEE161B22),
                    shadowElevation = 12.dp,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.18f)),
                ) {
                    // Selecting a dock item replaces currentScreen, which also drives the
                    // visibility check at the top of invoke.
                    BottomNavigationDock(currentScreen.value) { currentScreen.value = it }
                }
            }
        }
    }
}
