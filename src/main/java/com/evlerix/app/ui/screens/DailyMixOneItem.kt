/*
 * Shows the first daily mix as a DailyMixCard with a blue gradient and the first track's artwork
 * as its cover. The subtitle depends on whether the listening history is empty. A tap queues every
 * track, shows a toast with the count and opens the player.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

@Composable
fun LazyItemScope.DailyMixOneItem(
    mix1Tracks: List<Track>,
    viewModel: MainViewModel,
    context: Context,
    onNavigateToPlayer: () -> Unit,
    history: State<List<Track>>
) {
    // Reading history.value here recomposes the card when the history changes. With an empty
    // history, the subtitle is about the day's discoveries; otherwise it says the mix is based on
    // favourites and plays.
    DailyMixCard(
        title    = "Mix Diario 1",
        subtitle = if (history.value.isEmpty()) "Tus descubrimientos del día"
                   else "Basado en tus favoritos y reproducciones",
        gradient = listOf(Color(0xFF1E3A8A), Color(0xFF3B82F6), Color(0xFF06B6D4)),
        icon     = Icons.Default.GraphicEq,
        coverUrl = mix1Tracks.firstOrNull()?.artworkUrl ?: "",
        onClick  = {
            if (mix1Tracks.isNotEmpty()) {
                // Playback starts at index 0 of the full list. Nothing happens when the list is
                // empty.
                viewModel.playQueue(mix1Tracks, 0)
                Toast.makeText(context, "▶ Reproduciendo Mix Diario 1 (${mix1Tracks.size} canciones)", Toast.LENGTH_SHORT).show()
                // Navigation happens only after the queue is set, and only for a non-empty mix.
                onNavigateToPlayer()
            }
        }
    )
}
