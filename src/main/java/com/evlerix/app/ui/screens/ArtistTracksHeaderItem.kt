/*
 * Renders the "Canciones" header row for an artist's track list, with a round shuffle button at
 * its right end. Tapping the button queues the artist's tracks in random order, starts playback at
 * the first shuffled entry, then navigates to the player. With an empty list the tap does nothing.
 * State is only the constructor arguments, and the composable extension must run inside a lazy
 * item scope.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import kotlin.collections.shuffled

/**
 * Item unificado "Canciones" + ícono shuffle.
 * El ícono shuffle está a la derecha.
 */
internal class ArtistTracksHeaderItem(
    private val artistTracks: List<Track>,
    private val viewModel: MainViewModel,
    private val onNavigateToPlayer: () -> Unit
) {
    @Composable
    fun LazyItemScope.Invoke() {
        // The keys cover every value the lambda reads, so a new track list yields a fresh lambda
        // instead of one that shuffles a stale list.
        val onShuffleClick: () -> Unit = remember(artistTracks, viewModel, onNavigateToPlayer) {
            {
                // This guard keeps an empty list from reaching playQueue with index 0, and it also
                // skips navigation.
                if (artistTracks.isNotEmpty()) {
                    // shuffled() returns a new randomly ordered list on each tap and leaves
                    // artistTracks unchanged. Index 0 starts whichever track lands first; for
                    // example, [A, B, C] might become [C, A, B], and C plays first.
                    viewModel.playQueue(artistTracks.shuffled(), 0)
                    onNavigateToPlayer()
                }
            }
        }

        // SpaceBetween pushes the title to the start edge and the shuffle button to the end edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    end = 16.dp,
                    top = 18.dp,
                    bottom = 10.dp
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Canciones",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // The clip comes before clickable so the ripple is confined to the 36.dp circle.
            Surface(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onShuffleClick),
                shape = CircleShape,
                color = Color(0xFF20242D),
                border = BorderStroke(1.dp, Color(0x33FFFFFF))
            ) {
                ArtistTracksShuffleIcon()
            }
        }
    }
}
