/*
 * Shows one lazy-list card for the night-and-chill mix, built from a track list fixed at
 * construction. Invoking the instance passes the card's title, indigo gradient, icon and the first
 * track's artwork to DailyMixCard. A click plays the whole list as a queue, shows a toast and then
 * opens the player.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class MixChillItem(
    private val mixChillTracks: List<Track>,
    private val viewModel: MainViewModel,
    private val context: Context,
    private val onNavigateToPlayer: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DailyMixCard(
            title = "Mix Noche & Chill",
            subtitle = "Atmósferas profundas y concentración",
            gradient = listOf(
                Color(0xFF312E81),
                Color(0xFF4338CA),
                Color(0xFF6366F1)
            ),
            icon = Icons.Default.Nightlight,
            coverUrl = mixChillTracks.firstOrNull()?.artworkUrl ?: "",
            onClick = {
                if (mixChillTracks.isNotEmpty()) {
                    // Index 0 starts playback at the first track; the isNotEmpty guard means an
                    // empty mix ignores the click, with no toast and no navigation.
                    viewModel.playQueue(mixChillTracks, 0)
                    // The count is the list size, so twelve tracks read "(12 canciones)".
                    Toast.makeText(context, "▶ Reproduciendo Mix Noche & Chill (${mixChillTracks.size} canciones)", Toast.LENGTH_SHORT).show()
                    // Runs after playQueue, so the queue is handed to the view model before the
                    // player screen opens.
                    onNavigateToPlayer()
                }
            }
        )
    }
}
