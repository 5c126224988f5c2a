/*
 * Shows one playlist: a top bar with a back button and title, a summary block with a song count
 * and Play and Shuffle buttons, then the playlist's songs. PlaylistDetailScreen uses only the id
 * of the Playlist it is given. It collects the playlist and its songs as flows from MainViewModel,
 * and reads the view model's queue, current index and playing flag to mark the row that is
 * playing. Every play action passes a list to viewModel.playQueue with start index 0, then calls
 * onPlayTrack. TrackCardV2 draws one song row and sends taps and long presses back through its
 * callbacks.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import com.evlerix.app.R
import com.evlerix.app.data.model.Playlist
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.ArtworkImage
import com.evlerix.app.ui.theme.BackgroundDeep
import com.evlerix.app.ui.theme.CyanNeon
import com.evlerix.app.ui.theme.SurfaceElevated
import com.evlerix.app.ui.theme.TextPrimary
import com.evlerix.app.ui.theme.TextSecondary

/**
 * The playlist parameter supplies only its id. The title and song list shown come from the view
 * model's flows, so they follow later changes rather than the object passed in.
 */
@Composable
fun PlaylistDetailScreen(
    viewModel: MainViewModel,
    playlist: Playlist,
    onNavigateBack: () -> Unit,
    onPlayTrack: () -> Unit
) {
    // MainContent passes the Playlist; the rows are read from the database by its id.
    val playlistId = playlist.id
    // Local alias for onPlayTrack. It is called after every playQueue call, so each play action
    // both starts playback and leaves this screen.
    val onNavigateToPlayer = onPlayTrack
    // Shadows the parameter with a nullable value that is null until the flow first emits. Until
    // then, the top bar shows the fallback title and the summary item is skipped. remember is
    // keyed on the id, so the same flow is kept across recompositions and replaced only when the
    // id changes.
    val playlist = remember(playlistId) { viewModel.getPlaylist(playlistId) }.collectAsState(initial = null).value
    // This starts as an empty list, so the empty-state message shows until the first emission
    // arrives.
    // Remembered: a new flow on every recomposition would restart the query each time.
    val songs by remember(playlistId) { viewModel.getSongsForPlaylist(playlistId) }.collectAsState(initial = emptyList())
    // These three reads recompose the screen whenever the queue, the playing flag or the current
    // index changes. This keeps the highlighted row in step with playback.
    val currentQueue by viewModel.queue.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    // getOrNull returns null when the index falls outside the queue, so no row is highlighted. For
    // example, a 3-song queue with index 5, or an empty queue, gives null.
    val currentPlayingSongId = currentQueue.getOrNull(viewModel.currentIndex.collectAsState().value)?.id

    // The top bar stays fixed at the top, and the LazyColumn below it takes the rest of the height
    // and scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDeep)
    ) {
        // ─── Header ───
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button only calls onNavigateBack and changes no view-model state.
            IconButton(onNavigateBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = TextPrimary)
            }
            // weight(1f) gives the title all the width left after the back button. It shows
            // "Playlist" until the playlist flow emits.
            Text(
                playlist?.title ?: "Playlist",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
        }

        // The list holds at most three items: the summary, then either the empty-state message or
        // one item containing every song row. All song rows are therefore composed together inside
        // that single item.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The summary depends on the playlist, while the items below depend only on songs.
            // Either part can appear before the other has loaded.
            if (playlist != null) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Large artwork
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier
                                .size(140.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(SurfaceElevated)
                        ) {
                            // The cover is always this generic icon; no track artwork is used for
                            // it.
                            Icon(
                                Icons.AutoMirrored.Filled.QueueMusic,
                                null,
                                Modifier.size(64.dp),
                                tint = Color.White
                            )
                        }
                        Spacer(Modifier.height(14.dp))
                        Text(
                            playlist.title,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineMedium
                        )
                        // The count comes from the collected songs list, not from the Playlist. It
                        // reads 0 until the songs flow emits.
                        Text(
                            "${songs.size} canciones",
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(16.dp))

                        // Action buttons
                        if (songs.isNotEmpty()) {
                            // The buttons are shown only when there is at least one song, so start
                            // index 0 always points at a real song. Shuffle passes
                            // songs.shuffled(), a new randomly ordered list, so the displayed
                            // order is unchanged.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Play All
                                Button(
                                    onClick = {
                                        viewModel.playQueue(songs, 0)
                                        onNavigateToPlayer()
                                    },
                                    shape = RoundedCornerShape(24.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = CyanNeon)
                                ) {
                                    Icon(Icons.Default.PlayArrow, null, Modifier.size(20.dp))
                                    Spacer(Modifier.width(4.dp))
                                    Text("Reproducir")
                                }
                                // Shuffle
                                OutlinedButton(
                                    onClick = {
                                        viewModel.playQueue(songs.shuffled(), 0)
                                        onNavigateToPlayer()
                                    },
                                    shape = RoundedCornerShape(24.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = CyanNeon)
                                ) {
                                    Icon(Icons.Default.Shuffle, null, Modifier.size(20.dp))
                                    Spacer(Modifier.width(4.dp))
                                    Text("Aleatorio")
                                }
                            }
                        }
                    }
                }
            }

            // This branch also shows while the songs flow has not yet emitted. If the playlist is
            // already loaded, the summary appears above the message.
            if (songs.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.QueueMusic,
                            null,
                            Modifier.size(60.dp),
                            tint = TextSecondary.copy(alpha = 0.4f)
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("Playlist vacía", color = TextSecondary)
                        // The hint refers to the long press that TrackCardV2 passes to
                        // viewModel.showAddToPlaylist.
                        Text(
                            "Mantén pulsado cualquier canción para añadirla",
                            color = TextSecondary.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            } else {
                item {
                    // The bottom padding adds 120 dp of space after the last row.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .padding(bottom = 120.dp)
                    ) {
                        Text(
                            "Canciones",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                        // A tap queues the song and everything after it, starting at the first
                        // entry. For example, tapping index 2 of 5 songs queues songs 2, 3 and 4,
                        // and songs 0 and 1 are left out. A row is highlighted only when its id
                        // matches the current song and the player is playing, so a paused song is
                        // not highlighted. If the same id appears twice in the list, both rows are
                        // highlighted.
                        songs.forEachIndexed { index, track ->
                            TrackCardV2(
                                track,
                                isPlaying = track.id == currentPlayingSongId && isPlaying,
                                onClick = {
                                    val restOfQueue = songs.subList(index, songs.size)
                                    viewModel.playQueue(restOfQueue, 0)
                                    onNavigateToPlayer()
                                },
                                onLongClick = {
                                    viewModel.showAddToPlaylist(track)
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Column on every recomposition and is given the same
    // viewModel that the long press updates through showAddToPlaylist.
    AddToPlaylistDialog(viewModel)
}

/** A song row of a playlist: a tap plays from it, a long press offers to add it to a playlist. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackCardV2(track: Track, isPlaying: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Modifier order matters here. clip comes before background and combinedClickable, so the fill
    // and the press ripple follow the rounded corners. padding comes last, so the whole row,
    // padding included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isPlaying) SurfaceElevated else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Artwork is a fixed 48 dp square with rounded corners. A null content description marks
        // it as decorative, because the title beside it is read instead.
        ArtworkImage(track.artworkUrl, null, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)))
        Spacer(Modifier.width(12.dp))
        // weight(1f) limits the text to the space between the artwork and the trailing icon. Long
        // titles are then cut with an ellipsis instead of pushing the icon off the row.
        Column(Modifier.weight(1f)) {
            Text(track.cleanTitle, color = if (isPlaying) CyanNeon else TextPrimary, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Artist and formatted duration share one line. If they do not fit, the end is cut
            // with an ellipsis.
            Text("${track.artist} · ${track.durationFormatted}", color = TextSecondary,
                style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only the playing row gets this icon, and unlike the decorative icons elsewhere, it
        // carries a content description.
        if (isPlaying) {
            Icon(Icons.Default.GraphicEq, contentDescription = "Reproduciendo", tint = CyanNeon)
        }
    }
}
