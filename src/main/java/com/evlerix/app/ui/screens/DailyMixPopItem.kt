/*
 * Shows the pop and urban mix as a DailyMixCard with a pink gradient and the first track's artwork
 * as its cover. A tap plays the list as a queue, shows a short toast with the track count and
 * opens the player.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

@Composable
fun LazyItemScope.DailyMixPopItem(
    mixPopTracks: List<Track>,
    viewModel: MainViewModel,
    context: Context,
    onNavigateToPlayer: () -> Unit
) {
    // With no tracks, the cover URL is an empty string and a tap has no effect.
    DailyMixCard(
        title    = "Mix Pop & Urbano",
        subtitle = "Ritmo, fiesta y energía imparable",
        gradient = listOf(Color(0xFF831843), Color(0xFFDB2777), Color(0xFFF43F5E)),
        icon     = Icons.Default.Whatshot,
        coverUrl = mixPopTracks.firstOrNull()?.artworkUrl ?: "",
        onClick  = {
            if (mixPopTracks.isNotEmpty()) {
                // The whole list is queued from index 0, so 12 tracks give the toast "(12
                // canciones)".
                viewModel.playQueue(mixPopTracks, 0)
                Toast.makeText(context, "▶ Reproduciendo Mix Pop & Urbano (${mixPopTracks.size} canciones)", Toast.LENGTH_SHORT).show()
                onNavigateToPlayer()
            }
        }
    )
}
