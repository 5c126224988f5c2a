/*
 * Connects the app's data layer and audio playback to a single-activity Compose UI, and switches
 * between screens by changing one state value, with no navigation library. onCreate builds the
 * preferences, database DAO, API service, source manager and repository, reuses one
 * PlaybackManager for the whole process, and gets the MainViewModel that every screen reads from.
 * MainContent keeps three pieces of UI state: the current screen, whether the full player is
 * expanded, and the tab it opens on. It passes the MutableState holders to the bottom bar and the
 * player overlay so they can change that state too. Screens move only through callbacks, and there
 * is no back stack, so back always leads to a fixed parent screen.
 */
package com.evlerix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.evlerix.app.data.local.EvlerixDatabase
import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.remote.EvlerixApiService
import com.evlerix.app.data.repository.MusicRepository
import com.evlerix.app.data.source.SourceManager
import com.evlerix.app.playback.PlaybackManager
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.MainViewModelFactory
import com.evlerix.app.ui.screens.AlbumDetailScreen
import com.evlerix.app.ui.screens.AlbumsScreen
import com.evlerix.app.ui.screens.ArtistDetailScreen
import com.evlerix.app.ui.screens.ArtistsScreen
import com.evlerix.app.ui.screens.ExploreScreen
import com.evlerix.app.ui.screens.FavoritesScreen
import com.evlerix.app.ui.screens.HomeScreen
import com.evlerix.app.ui.screens.LibraryScreen
import com.evlerix.app.ui.screens.LocalTracksScreen
import com.evlerix.app.ui.screens.PlayerTab
import com.evlerix.app.ui.screens.PlaylistDetailScreen
import com.evlerix.app.ui.screens.PlaylistsScreen
import com.evlerix.app.ui.screens.SearchScreen
import com.evlerix.app.ui.screens.SettingsScreen
import com.evlerix.app.ui.screens.SourcesScreen
import com.evlerix.app.ui.screens.WelcomeAuthDialog
import com.evlerix.app.ui.theme.EvlerixTheme
import com.evlerix.app.ui.theme.bgDeep

/** The launcher: builds the data layer and the player, then shows MainContent. */
class MainActivity : ComponentActivity() {
    /**
     * Builds the dependencies in order, each handed to the next. Preferences come first because
     * the API service, source manager, repository and player all take them. The repository then
     * combines the DAO, the API and the sources. This runs on every creation of the activity,
     * including after rotation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context, not the activity, is passed to everything below, so none of
        // these objects keep a reference to an activity that may be destroyed.
        val appCtx = applicationContext
        val preferences = UserPreferences(appCtx)
        val dao = EvlerixDatabase.getInstance(appCtx).dao()
        val api = EvlerixApiService(preferences)
        val sourceManager = SourceManager(appCtx, preferences)
        // The repository receives the same preferences and source manager objects built just
        // above, so it and the source manager read the same settings holder.
        val repository = MusicRepository(dao, api, preferences, sourceManager, appCtx)
        // One manager per process: the view model outlives a recreated activity and keeps it.
        val manager = playbackManager ?: PlaybackManager(appCtx, repository, preferences).also { playbackManager = it }
        // ViewModelProvider returns the view model already stored for this activity when one
        // exists. The factory, with the repository built on this call, is used only when none
        // exists yet. On a first launch it wires the repository, the shared manager and the
        // preferences into the view model.
        val viewModel = ViewModelProvider(this, MainViewModelFactory(repository, manager, preferences))[MainViewModel::class.java]
        setContent { EvlerixTheme { MainContent(viewModel) } }
    }

    companion object {
        /**
         * A static field that lives as long as the process. It is null until the first onCreate,
         * is then set once, and nothing here clears it.
         */
        private var playbackManager: PlaybackManager? = null
    }
}

/**
 * Draws the current screen, the bottom bar, the expanded player overlay and the sign-in dialog
 * from the view model's flows plus three local states.
 */
@Composable
fun MainContent(viewModel: MainViewModel) {
    // Each of the three states is kept as a MutableState object plus a delegated var. The var is
    // used in this function, while the object is passed to MainBottomBar and PlayerAnimatedContent
    // so they read and write the same value. They are held with remember, so a recreated
    // composition starts again on Home with the player collapsed.
    val currentScreenState = remember { mutableStateOf<Screen>(Screen.Home) }
    var currentScreen by currentScreenState
    val isPlayerExpandedState = remember { mutableStateOf(false) }
    var isPlayerExpanded by isPlayerExpandedState
    // The tab the expanded player opens on. Every onPlayTrack callback resets it to PLAYER, so a
    // tab left from an earlier Queue or Lyrics visit does not carry over. The Queue, Lyrics and
    // Equalizer branches set their own tab before expanding.
    val playerInitialTabState = remember { mutableStateOf(PlayerTab.PLAYER) }
    var playerInitialTab by playerInitialTabState

    // These three are kept as State holders rather than delegated values because they are handed
    // unread to the bottom bar, which gets their current values from them.
    val currentTrack = viewModel.currentTrack.collectAsState()
    val isPlaying = viewModel.isPlaying.collectAsState()
    val playbackStatus = viewModel.playbackStatus.collectAsState()
    // Delegated because it is read directly in this function to decide whether the sign-in dialog
    // is shown.
    val isUserLoggedIn by viewModel.isUserLoggedIn.collectAsState()

    // Handle back behavior for sub-screens and player
    BackHandler(enabled = isPlayerExpanded || currentScreen !is Screen.Home) {
        // Collapsing the player comes before leaving a screen. One back press over an expanded
        // player on AlbumDetail only closes the player.
        if (isPlayerExpanded) {
            // Only collapses. currentScreen is left unchanged, so the screen that was under the
            // player shows again.
            isPlayerExpanded = false
        } else {
            // There is no back stack, so each screen has a fixed parent. Example: AlbumDetail goes
            // to Albums, then Library, then Home, which takes three presses even when the album
            // was opened from an artist page. Explore, Search and Settings fall through to else
            // and go straight to Home. On Home with the player collapsed the handler is disabled,
            // so back goes to the system.
            currentScreen = when (currentScreen) {
                is Screen.PlaylistDetail -> Screen.Playlists
                is Screen.ArtistDetail -> Screen.Artists
                is Screen.AlbumDetail -> Screen.Albums
                is Screen.Playlists, is Screen.Favorites, is Screen.Artists, is Screen.Albums, is Screen.LocalTracks -> Screen.Library
                is Screen.Sources -> Screen.Settings
                else -> Screen.Home
            }
        }
    }

    // The expanded player hides the bottom bar and drops the scaffold padding.
    // The background is applied to the whole Scaffold so the area behind the full-screen player
    // has no padding gap.
    Scaffold(
        modifier = Modifier.fillMaxSize().background(bgDeep),
        // The mini player (progress, like, buffering, artist) above the dock; both are hidden on the
        // full-screen player, Settings and Sources.
        bottomBar = {
            MainBottomBar(isPlayerExpanded, currentScreenState, viewModel, currentTrack, isPlaying,
                playbackStatus, playerInitialTabState, isPlayerExpandedState)()
        },
        content = { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (isPlayerExpanded) PaddingValues(0.dp) else innerPadding),
                contentAlignment = Alignment.TopStart
            ) {
                // Content area displaying screen based on current state
                when (val screen = currentScreen) {
                    is Screen.Home -> HomeScreen(
                        viewModel = viewModel,
                        onPlayTrack = {
                            playerInitialTab = PlayerTab.PLAYER
                            isPlayerExpanded = true
                        },
                        onNavigateToArtist = { artist ->
                            currentScreen = Screen.ArtistDetail(artist)
                        },
                        onNavigateToPlaylist = { playlist ->
                            currentScreen = Screen.PlaylistDetail(playlist)
                        },
                        onNavigateToFavorites = {
                            currentScreen = Screen.Favorites
                        }
                    )
                    is Screen.Explore -> ExploreScreen(
                        viewModel = viewModel,
                        onPlayTrack = {
                            playerInitialTab = PlayerTab.PLAYER
                            isPlayerExpanded = true
                        },
                        onNavigateToSearch = { catQuery ->
                            viewModel.onSearchQueryChanged(catQuery)
                            currentScreen = Screen.Search
                        }
                    )
                    is Screen.Search -> SearchScreen(
                        viewModel = viewModel,
                        onPlayTrack = {
                            playerInitialTab = PlayerTab.PLAYER
                            isPlayerExpanded = true
                        }
                    )
                    is Screen.Library -> LibraryScreen(
                        viewModel = viewModel,
                        onNavigateToPlaylists = { currentScreen = Screen.Playlists },
                        onNavigateToFavorites = { currentScreen = Screen.Favorites },
                        onNavigateToArtists = { currentScreen = Screen.Artists },
                        onNavigateToAlbums = { currentScreen = Screen.Albums },
                        onNavigateToLocalTracks = { currentScreen = Screen.LocalTracks },
                        onNavigateToSources = { currentScreen = Screen.Sources },
                        onNavigateToSettings = { currentScreen = Screen.Settings },
                        onNavigateToExplore = { currentScreen = Screen.Explore }
                    )
                    is Screen.Playlists -> PlaylistsScreen(
                        viewModel = viewModel,
                        onNavigateBack = { currentScreen = Screen.Library },
                        onNavigateToPlaylist = { playlist ->
                            currentScreen = Screen.PlaylistDetail(playlist)
                        }
                    )
                    is Screen.PlaylistDetail -> PlaylistDetailScreen(
                        playlist = screen.playlist,
                        viewModel = viewModel,
                        onNavigateBack = { currentScreen = Screen.Playlists },
                        onPlayTrack = {
                            playerInitialTab = PlayerTab.PLAYER
                            isPlayerExpanded = true
                        }
                    )
                    is Screen.Favorites -> FavoritesScreen(
                        viewModel = viewModel,
                        onNavigateBack = { currentScreen = Screen.Library },
                        onPlayTrack = {
                            playerInitialTab = PlayerTab.PLAYER
                            isPlayerExpanded = true
                        }
                    )
                    is Screen.Artists -> ArtistsScreen(
                        viewModel = viewModel,
                        onNavigateBack = { currentScreen = Screen.Library },
                        onNavigateToArtist = { artist ->
                            currentScreen = Screen.ArtistDetail(artist)
                        }
                    )
                    is Screen.ArtistDetail -> ArtistDetailScreen(
                        artist = screen.artist,
                        viewModel = viewModel,
                        onNavigateBack = { currentScreen = Screen.Artists },
                        onPlayTrack = {
                            playerInitialTab = PlayerTab.PLAYER
                            isPlayerExpanded = true
                        },
                        onNavigateToAlbum = { album ->
                            currentScreen = Screen.AlbumDetail(album)
                        },
                        onNavigateToArtist = { artist ->
                            currentScreen = Screen.ArtistDetail(artist)
                        }
                    )
                    is Screen.Albums -> AlbumsScreen(
                        viewModel = viewModel,
                        onNavigateBack = { currentScreen = Screen.Library },
                        onNavigateToAlbum = { album ->
                            currentScreen = Screen.AlbumDetail(album)
                        }
                    )
                    is Screen.AlbumDetail -> AlbumDetailScreen(
                        album = screen.album,
                        viewModel = viewModel,
                        onNavigateBack = { currentScreen = Screen.Albums },
                        onPlayTrack = {
                            playerInitialTab = PlayerTab.PLAYER
                            isPlayerExpanded = true
                        }
                    )
                    is Screen.LocalTracks -> LocalTracksScreen(
                        viewModel = viewModel,
                        onNavigateBack = { currentScreen = Screen.Library },
                        onPlayTrack = {
                            playerInitialTab = PlayerTab.PLAYER
                            isPlayerExpanded = true
                        }
                    )
                    is Screen.Queue -> {
                        // Queue, Lyrics and Equalizer are never drawn as pages. Reaching one
                        // writes state during composition: the player expands on the matching tab
                        // and Home goes underneath, so the next recomposition shows Home with the
                        // overlay. Resetting currentScreen stops this branch from running again on
                        // every recomposition.
                        playerInitialTab = PlayerTab.QUEUE
                        isPlayerExpanded = true
                        currentScreen = Screen.Home
                    }
                    is Screen.Lyrics -> {
                        // The same redirect for the lyrics tab. A later back press only collapses
                        // the player, which leaves Home showing because currentScreen was already
                        // reset.
                        playerInitialTab = PlayerTab.LYRICS
                        isPlayerExpanded = true
                        currentScreen = Screen.Home
                    }
                    is Screen.Equalizer -> {
                        // The same pattern again. Any new route that should open a player tab
                        // needs all three writes: the tab, the expansion and the reset to Home.
                        playerInitialTab = PlayerTab.EQUALIZER
                        isPlayerExpanded = true
                        currentScreen = Screen.Home
                    }
                    is Screen.Settings -> SettingsScreen(
                        viewModel = viewModel,
                        onNavigateBack = { currentScreen = Screen.Home },
                        onNavigateToSources = { currentScreen = Screen.Sources }
                    )
                    is Screen.Sources -> SourcesScreen(
                        viewModel = viewModel,
                        onNavigateBack = { currentScreen = Screen.Settings }
                    )
                }

                // Expanded player overlay
                AnimatedVisibility(
                    visible = isPlayerExpanded,
                    enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
                ) {
                    // The overlay is drawn after the screen content in the same Box, so it stacks
                    // on top of it. With initialOffsetY of { it } it starts one full height below
                    // and slides up, then slides back down on collapse. The player gets
                    // currentScreenState so it can change the screen beneath it, and the trailing
                    // (this) passes the AnimatedVisibility scope to the returned content.
                    PlayerAnimatedContent(viewModel, playerInitialTabState, isPlayerExpandedState, currentScreenState)(this)
                }
            }
        }
    )

    // Sign-in prompt shown while the user is not logged in
    if (!isUserLoggedIn) {
        // Drawn after the Scaffold, so it sits over the screens, the bar and the player. It stays
        // while the isUserLoggedIn flow is false and goes away as soon as the flow emits true,
        // without touching the screen or player state.
        WelcomeAuthDialog(
            viewModel = viewModel
        )
    }
}
