/*
 * Renders the playback queue: a top bar with a clear action, the track now playing, the transport
 * controls and the list of upcoming tracks. All state comes from view model flows through
 * collectAsState, so each new emission recomposes the screen. Every tap is forwarded to the view
 * model and nothing is kept as local state. Upcoming rows are addressed by their zero-based
 * position in the upcoming list, and reorder calls also pass the playback manager's current index.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.components.TrackItem
import com.evlerix.app.ui.theme.bgDeep
import com.evlerix.app.ui.theme.cyanNeon

@Composable
fun QueueScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
    val currentTrack by viewModel.currentTrack.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    // Read straight from the playback manager instead of through a view model property; it is used
    // only to turn a row position into move targets.
    val currentIndex by viewModel.playbackManager.currentIndex.collectAsState()
    val upcoming by viewModel.upcomingQueue.collectAsState()
    val shuffleOn by viewModel.shuffle.collectAsState()
    val repeatMode by viewModel.repeatMode.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDeep),
    ) {
        EvlerixTopBar(
            title = "Cola de reproducción",
            onBack = onBack,
            actions = {
                if (upcoming.isNotEmpty()) {
                    // The clear action exists only while the upcoming list has items, so it
                    // disappears as soon as the queue is emptied.
                    IconButton(onClick = { viewModel.clearUpcomingQueue() }) {
                        Icon(Icons.Default.DeleteSweep, null, tint = Color.White)
                    }
                }
            },
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp),
        ) {
            // Delegated `by` properties do not smart-cast, so the non-null assertions below rely
            // on this check made during the same composition.
            if (currentTrack != null) {
                item {
                    Text(
                        "Reproduciendo ahora",
                        modifier = Modifier.padding(vertical = 10.dp),
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                        color = cyanNeon,
                    )
                    // onPlay does nothing here because this row is already the current track, and
                    // isCurrentTrack marks it as such.
                    TrackItem(
                        track = currentTrack!!,
                        isCurrentTrack = true,
                        isFavorite = viewModel.isTrackFavorite(currentTrack!!.id),
                        onPlay = {},
                        onToggleFavorite = { viewModel.toggleFavorite(currentTrack!!) },
                    )
                    Spacer(Modifier.height(16.dp))
                }
            }
            // Controls always render, even with no current track or an empty queue.
            item {
                // hasUpcoming comes from the same list that drives the rows below, so the controls
                // and the list agree within one composition.
                QueueControls(
                    hasUpcoming = upcoming.isNotEmpty(),
                    onPlayPause = { viewModel.togglePlayPause() },
                    onPrevious = { viewModel.playPrevious() },
                    onNext = { viewModel.playNext() },
                    isPlaying = isPlaying,
                    shuffleOn = shuffleOn,
                    onShuffle = { viewModel.toggleShuffle() },
                    repeatMode = repeatMode,
                    onRepeat = { viewModel.cycleRepeat() },
                )
            }
            // An empty upcoming list shows a hint in place of the rows, while the controls above
            // stay visible.
            if (upcoming.isEmpty()) {
                item {
                    Text(
                        "No hay canciones siguientes. Agregá una desde Canciones o Buscar.",
                        modifier = Modifier.padding(vertical = 24.dp),
                        color = Color.Gray,
                    )
                }
            } else {
                // The move targets treat a row as sitting at currentIndex + 1 + position. With
                // currentIndex 3 and position 2, the row is at 6, move up passes 5 and move down
                // passes 7. Play and remove pass only the position within the upcoming list.
                itemsIndexed(upcoming) { position, track ->
                    QueueUpcomingItem(
                        track = track,
                        position = position,
                        onClick = { viewModel.playFromUpcoming(position) },
                        onMoveUp = { viewModel.moveUpcomingTrack(currentIndex, position, currentIndex + 1 + position - 1) },
                        onMoveDown = { viewModel.moveUpcomingTrack(currentIndex, position, currentIndex + 1 + position + 1) },
                        onRemove = { viewModel.removeFromUpcomingQueue(position) },
                    )
                }
            }
        }
    }
}
