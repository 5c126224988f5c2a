/*
 * Shows the acoustic and relax mix as a DailyMixCard with a green gradient and the first track's
 * artwork as its cover. A tap plays the whole list as a queue, shows a short toast with the track
 * count and opens the player.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Spa
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

@Composable
fun LazyItemScope.DailyMixAcousticItem(
    mixAcousticTracks: List<Track>,
    viewModel: MainViewModel,
    context: Context,
    onNavigateToPlayer: () -> Unit
) {
    // An empty list gives an empty cover URL, and tapping the card then does nothing.
    DailyMixCard(
        title    = "Mix Acústico & Relax",
        subtitle = "Sonidos suaves, calma y desconexión",
        gradient = listOf(Color(0xFF14532D), Color(0xFF16A34A), Color(0xFF10B981)),
        icon     = Icons.Default.Spa,
        coverUrl = mixAcousticTracks.firstOrNull()?.artworkUrl ?: "",
        onClick  = {
            if (mixAcousticTracks.isNotEmpty()) {
                // The full list is queued from index 0, so a 30-track mix shows the toast "(30
                // canciones)".
                viewModel.playQueue(mixAcousticTracks, 0)
                Toast.makeText(context, "▶ Reproduciendo Mix Acústico & Relax (${mixAcousticTracks.size} canciones)", Toast.LENGTH_SHORT).show()
                onNavigateToPlayer()
            }
        }
    )
}
