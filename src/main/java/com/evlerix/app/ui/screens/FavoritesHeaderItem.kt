/*
 * Draws the top of a lazy favorites list from a State holding the saved tracks, and hands playback
 * off to the view model. Reading favorites.value during composition ties this header to that
 * State, so the count and the buttons recompose whenever the list changes. Each button starts a
 * queue at index 0 and only then calls onNavigateToPlayer, so the player screen opens with
 * playback already requested.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.cyanNeon
import com.evlerix.app.ui.theme.surfaceElevated
import com.evlerix.app.ui.theme.textSecondary

// Header item of the favorites list: icon, title, count and play / shuffle buttons
@Composable
internal fun LazyItemScope.FavoritesHeaderItem(
    favorites: State<List<Track>>,
    viewModel: MainViewModel,
    onNavigateToPlayer: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // clip comes before background in the chain, so the surface fill is painted inside the 16
        // dp rounded shape rather than as a square behind it.
        Box(
            modifier = Modifier
                .size(130.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(surfaceElevated),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription lets accessibility services skip this decorative icon; the
            // title below carries the meaning.
            Icon(
                Icons.Default.Favorite,
                contentDescription = null,
                modifier = Modifier.size(60.dp),
                tint = cyanNeon
            )
        }
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            "Canciones Favoritas",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
        // The count is the live list size, so three saved tracks show "3 canciones guardadas" and
        // an empty list shows "0 canciones guardadas".
        Text(
            "${favorites.value.size} canciones guardadas",
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(16.dp))
        // With no favorites the buttons are not shown at all, so playQueue is never handed an
        // empty list with start index 0.
        if (favorites.value.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The lambda reads favorites.value at click time, not at composition time, so it
                // queues whatever the list holds when tapped, in stored order, from the first
                // track.
                Button(
                    onClick = {
                        viewModel.playQueue(favorites.value, 0)
                        onNavigateToPlayer()
                    },
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = cyanNeon)
                ) {
                    Text("Reproducir")
                }
                // shuffled() returns a new list, so the stored favorites keep their order while
                // index 0 now points at a random track.
                OutlinedButton(
                    onClick = {
                        viewModel.playQueue(favorites.value.shuffled(), 0)
                        onNavigateToPlayer()
                    },
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = cyanNeon)
                ) {
                    Text("Aleatorio")
                }
            }
        }
    }
}
