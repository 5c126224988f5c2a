/*
 * Draws the top of an album's detail list: a square artwork tile, the album title and artist, and
 * a Play button that starts the whole album. An instance is built with the album, its tracks, the
 * view model and a navigation callback, and is then called as a composable inside a lazy list
 * item. The Play button gives the track list to the view model as a queue and then navigates to
 * the player.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import com.evlerix.app.R

import com.evlerix.app.data.model.Album
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.cyanNeon
import com.evlerix.app.ui.theme.surfaceElevated
import com.evlerix.app.ui.theme.textSecondary

/**
 * Holds everything the header needs as constructor values, so invoke only needs the lazy item
 * scope.
 */
internal class AlbumDetailHeader(
    private val album: Album,
    private val albumTracks: List<Track>,
    private val viewModel: MainViewModel,
    private val onNavigateToPlayer: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A fixed 150 dp tile clipped to rounded corners; its background colour stays visible
            // behind the icon or the image.
            Box(
                modifier = Modifier.size(150.dp).clip(RoundedCornerShape(16.dp)).background(surfaceElevated),
                contentAlignment = Alignment.Center
            ) {
                // An empty artworkUrl shows the album icon instead. A non-empty URL that fails to
                // load falls back to the placeholder drawable, cropped to fill the tile.
                if (album.artworkUrl.isNotEmpty()) {
                    AsyncImage(model = album.artworkUrl, contentDescription = album.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                        error = painterResource(R.drawable.artwork_placeholder))
                } else {
                    Icon(Icons.Default.Album, null, modifier = Modifier.size(70.dp), tint = cyanNeon)
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(text = album.title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(text = album.artist, style = MaterialTheme.typography.bodyLarge, color = textSecondary)
            Spacer(Modifier.height(16.dp))
            // With no tracks, the Play button is left out entirely, so this header never calls
            // playQueue with an empty list.
            if (albumTracks.isNotEmpty()) {
                // Keyed on the view model, track list and callback. The same click lambda is
                // reused across recompositions and rebuilt when any of the three changes.
                val onClick = remember(viewModel, albumTracks, onNavigateToPlayer) {
                    {
                        // Index 0 starts playback at the first track of albumTracks. The
                        // navigation call runs only after the queue has been given to the view
                        // model.
                        viewModel.playQueue(albumTracks, 0)
                        onNavigateToPlayer()
                    }
                }
                Button(
                    onClick = onClick,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = cyanNeon)
                ) {
                    Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Play", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
