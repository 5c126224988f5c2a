/*
 * Shows one lazy-list card for the global hits mix, built from a track list fixed at construction.
 * Invoking the instance passes DailyMixCard a violet gradient, a globe icon and the first track's
 * artwork as cover. A click queues every track, shows a toast with the count and then navigates to
 * the player.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class MixGlobalItem(
    private val mixGlobalTracks: List<Track>,
    private val viewModel: MainViewModel,
    private val context: Context,
    private val onNavigateToPlayer: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DailyMixCard(
            title = "Mix Éxitos Globales",
            subtitle = "Lo más escuchado y tendencia mundial",
            gradient = listOf(
                Color(0xFF4C1D95),
                Color(0xFF7C3AED),
                Color(0xFF8B5CF6)
            ),
            icon = Icons.Default.Public,
            coverUrl = mixGlobalTracks.firstOrNull()?.artworkUrl ?: "",
            onClick = {
                if (mixGlobalTracks.isNotEmpty()) {
                    // Queues the full list from position 0; nothing happens when the list is
                    // empty.
                    viewModel.playQueue(mixGlobalTracks, 0)
                    Toast.makeText(context, "▶ Reproduciendo Mix Éxitos Globales (${mixGlobalTracks.size} canciones)", Toast.LENGTH_SHORT).show()
                    // Called last, after the queue is set and the toast is shown.
                    onNavigateToPlayer()
                }
            }
        )
    }
}
