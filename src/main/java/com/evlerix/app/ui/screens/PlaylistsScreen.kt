/*
 * Lists the user's playlists from the view model's playlists flow under a top bar, or a hint when
 * there are none, each as a tappable PlaylistRow. The same row is reused by AddToPlaylistDialog,
 * which is driven entirely by addToPlaylistTrack. The dialog is composed only while that holds a
 * track, and it sets it back to null on dismiss, on cancel and after adding, which closes it.
 */
package com.evlerix.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evlerix.app.data.model.Playlist
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.theme.BgDeep
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.CyanNeon
import com.evlerix.app.ui.theme.SurfaceElevated
import com.evlerix.app.ui.theme.TextPrimary

/** The user's playlists; a tap opens one. New playlists are created from Home. */
@Composable
fun PlaylistsScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToPlaylist: (Playlist) -> Unit
) {
    // Recomposes whenever the playlists flow emits a new list.
    val playlists by viewModel.playlists.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(BgDeep)) {
        EvlerixTopBar("Playlists", onNavigateBack)
        if (playlists.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text("Aún no tienes playlists. Crea una desde Inicio.", color = BlueMuted, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // The bottom content padding lets the last row scroll 100dp above the list's lower
            // edge.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keyed by id so each row stays tied to its playlist when the list changes; the
                // lazy list throws if two playlists share an id.
                items(playlists, key = { it.id }) { playlist ->
                    PlaylistRow(playlist) { onNavigateToPlaylist(playlist) }
                }
            }
        }
    }
}

@Composable
private fun PlaylistRow(playlist: Playlist, onClick: () -> Unit) {
    // Clipped before clickable so the ripple keeps the rounded shape, and padded after it so the
    // padding is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 52dp tile with a generic icon; no playlist image is shown.
        Box(
            modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).background(SurfaceElevated),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null, tint = CyanNeon)
        }
        Spacer(Modifier.width(14.dp))
        Text(playlist.title, color = TextPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Shown while [MainViewModel.addToPlaylistTrack] holds a track (set by showAddToPlaylist): a tap on
 * a playlist adds the track to it.
 */
@Composable
fun AddToPlaylistDialog(viewModel: MainViewModel) {
    val track by viewModel.addToPlaylistTrack.collectAsState()
    val playlists by viewModel.playlists.collectAsState()
    val context = LocalContext.current
    // Returning here emits nothing, so the dialog exists only while a track is pending; pending is
    // also the non-null value that the row clicks capture.
    val pending = track ?: return
    // Dismissing and Cancel both just clear the pending track; addToPlaylistTrack is assigned
    // directly, so its value is writable from here.
    AlertDialog(
        onDismissRequest = { viewModel.addToPlaylistTrack.value = null },
        confirmButton = {
            TextButton(onClick = { viewModel.addToPlaylistTrack.value = null }) { Text("Cancelar") }
        },
        title = { Text("Añadir a playlist", fontWeight = FontWeight.Bold) },
        text = {
            if (playlists.isEmpty()) {
                Text("Aún no tienes playlists. Crea una desde Inicio.", color = BlueMuted)
            } else {
                Column {
                    playlists.forEach { playlist ->
                        PlaylistRow(playlist) {
                            // Adds first, then clears the pending track to close the dialog, then
                            // confirms with a short toast naming the playlist.
                            viewModel.addTrackToPlaylist(playlist.id, pending)
                            viewModel.addToPlaylistTrack.value = null
                            Toast.makeText(context, "Añadida a \"${playlist.title}\"", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    )
}
