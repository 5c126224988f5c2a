/*
 * Renders the home screen's quick-access grid: three rows of two equal-width cards, composed
 * inside a lazy list item. Each card's click handler is built with remember and reads the State
 * lists or view model only when tapped, so taps act on current data rather than data from the last
 * recomposition. Playback cards hand a track list to viewModel.playQueue starting at index 0 and
 * then call onNavigateToPlayer. The third row shows the user's first two qualifying playlists and
 * falls back to Trending and Audio Local cards for any empty slot.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.evlerix.app.data.model.Playlist
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

@Composable
internal fun LazyItemScope.HomeQuickAccessCards(
    onNavigateToFavorites: () -> Unit,
    history: State<List<Track>>,
    trending: State<List<Track>>,
    viewModel: MainViewModel,
    context: Context,
    onNavigateToPlayer: () -> Unit,
    showCreatePlaylistDialog: MutableState<Boolean>,
    onSelectPlaylist: (Playlist) -> Unit,
    playlists: State<List<Playlist>>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Every card in the grid takes Modifier.weight(1f), so the two cards in a row split its
        // width equally, with 8 dp between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            MeulifyQuickAccessCard(
                title = "Tus me gusta",
                icon = Icons.Default.Favorite,
                gradient = listOf(Color(0xFF7B1FA2), Color(0xFFBA68C8)),
                modifier = Modifier.weight(1f),
                onClick = onNavigateToFavorites
            )
            // history and trending are passed as State holders, so these keys stay stable when the
            // lists change while .value is still read at tap time. History is used whenever it has
            // tracks, trending only when history is empty, and if both are empty the tap shows a
            // toast and nothing plays.
            val onLoopClick = remember(history, trending, viewModel, context, onNavigateToPlayer) {
                fun(
                    
                ) {
                    val list = if (history.value.isNotEmpty()) {
                        history.value
                    } else {
                        trending.value
                    }
                    if (list.isNotEmpty()) {
                        // Repeat-all is set first, then the whole chosen list is queued from index
                        // 0 and the player screen opened.
                        viewModel.setRepeatMode(Player.REPEAT_MODE_ALL)
                        viewModel.playQueue(list, 0)
                        Toast.makeText(context, "🔂 Modo En bucle activado", Toast.LENGTH_SHORT).show()
                        onNavigateToPlayer()
                    } else {
                        Toast.makeText(
                            context,
                            "No hay canciones para reproducir en bucle",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            MeulifyQuickAccessCard(
                title = "En bucle",
                icon = Icons.Default.AllInclusive,
                gradient = listOf(Color(0xFF4A148C), Color(0xFF7C4DFF)),
                modifier = Modifier.weight(1f),
                onClick = onLoopClick
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            val onMaiDjClick = remember(viewModel, context, onNavigateToPlayer) {
                fun() {
                    // The toast and navigation sit inside the callback passed to startMaiDj, so
                    // they run only if and when the view model invokes it, not on the tap itself.
                    viewModel.startMaiDj {
                        Toast.makeText(
                            context,
                            "✨ MAI DJ ha preparado tu mezcla dinámica",
                            Toast.LENGTH_SHORT
                        ).show()
                        onNavigateToPlayer()
                    }
                }
            }
            MeulifyQuickAccessCard(
                title = "MAI DJ",
                icon = Icons.Default.GraphicEq,
                gradient = listOf(Color(0xFF00B4DB), Color(0xFF00F2FE)),
                modifier = Modifier.weight(1f),
                onClick = onMaiDjClick
            )
            // Remembered with no keys, so one lambda is kept for the life of this composition. It
            // only sets the dialog flag to true; nothing in this composable sets it back to false.
            val onCreatePlaylistClick = remember {
                fun() {
                    showCreatePlaylistDialog.value = true
                }
            }
            MeulifyQuickAccessCard(
                title = "+ Crear playlist",
                icon = Icons.Default.Add,
                gradient = listOf(Color(0xFF1E3C72), Color(0xFF2A5298)),
                modifier = Modifier.weight(1f),
                onClick = onCreatePlaylistClick
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only playlists whose trimmed title is longer than one character and isn't "d"
            val validPlaylists = playlists.value.filter { pl ->
                val t = pl.title.trim().lowercase()
                t != "d" && t.length > 1
            }
            // getOrNull decides each slot. With no qualifying playlists, both slots fall back to
            // Trending and Audio Local; with one, only the second slot falls back; any beyond the
            // second are not shown. For example, titles "D", "Rock", " x ", "Jazz", "Pop" give
            // Rock and Jazz, since "d" is excluded and " x " trims to one character.
            val firstPlaylist = validPlaylists.getOrNull(0)
            val secondPlaylist = validPlaylists.getOrNull(1)
            if (firstPlaylist != null) {
                // Keyed on firstPlaylist, so the click targets whichever playlist fills the first
                // slot.
                val onFirstPlaylistClick = remember(onSelectPlaylist, firstPlaylist) {
                    fun() {
                        onSelectPlaylist(firstPlaylist)
                    }
                }
                MeulifyQuickAccessCard(
                    title = firstPlaylist.title,
                    icon = Icons.AutoMirrored.Filled.QueueMusic,
                    gradient = listOf(Color(0xFF0F2027), Color(0xFF203A43)),
                    modifier = Modifier.weight(1f),
                    onClick = onFirstPlaylistClick
                )
            } else {
                val onTrendingClick = remember(trending, viewModel, onNavigateToPlayer) {
                    fun() {
                        // Unlike the loop card, an empty trending list makes this tap a silent
                        // no-op with no toast and no navigation.
                        if (trending.value.isNotEmpty()) {
                            viewModel.playQueue(trending.value, 0)
                            onNavigateToPlayer()
                        }
                    }
                }
                MeulifyQuickAccessCard(
                    title = "Tendencias",
                    icon = Icons.Default.TrendingUp,
                    gradient = listOf(Color(0xFFFF512F), Color(0xFFDD2476)),
                    modifier = Modifier.weight(1f),
                    onClick = onTrendingClick
                )
            }
            if (secondPlaylist != null) {
                val onSecondPlaylistClick = remember(onSelectPlaylist, secondPlaylist) {
                    fun() {
                        onSelectPlaylist(secondPlaylist)
                    }
                }
                MeulifyQuickAccessCard(
                    title = secondPlaylist.title,
                    icon = Icons.AutoMirrored.Filled.QueueMusic,
                    gradient = listOf(Color(0xFF2C3E50), Color(0xFF3498DB)),
                    modifier = Modifier.weight(1f),
                    onClick = onSecondPlaylistClick
                )
            } else {
                // onNavigateToFavorites is a key because the empty-local case navigates there
                // instead of playing.
                val onAudioLocalClick = remember(viewModel, onNavigateToPlayer, onNavigateToFavorites) {
                    fun() {
                        // localTracks is read when tapped, so the queue holds whatever local
                        // tracks the view model has at that moment.
                        val local = viewModel.localTracks.value
                        if (local.isNotEmpty()) {
                            viewModel.playQueue(local, 0)
                            onNavigateToPlayer()
                        } else {
                            onNavigateToFavorites()
                        }
                    }
                }
                MeulifyQuickAccessCard(
                    title = "Audio Local",
                    icon = Icons.Default.Folder,
                    gradient = listOf(Color(0xFF11998E), Color(0xFF38EF7D)),
                    modifier = Modifier.weight(1f),
                    onClick = onAudioLocalClick
                )
            }
        }
    }
}
