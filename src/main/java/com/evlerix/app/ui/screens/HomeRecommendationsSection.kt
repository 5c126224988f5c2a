/*
 * Adds the home screen's recommendations block to a lazy list as a single item. The item holds a
 * header (title, subtitle, a refresh button and a hide button) and then a horizontal row of track
 * cards. The four State parameters are read inside the item, so the block shows their current
 * values when it recomposes. Button and card actions go back through viewModel.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.TextPrimary

fun LazyListScope.HomeRecommendationsSection(
    viewModel: MainViewModel,
    onNavigateToPlayer: () -> Unit,
    history: State<List<Track>>,
    isLoadingRecs: State<Boolean>,
    recommendations: State<List<Track>>,
    trending: State<List<Track>>
) {
    // The header and the card row share one item, so they scroll together as one entry of the
    // outer list.
    item {
        // Header de recomendaciones
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "Recomendaciones para ti",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = TextPrimary,
                        fontWeight = FontWeight.Bold
                    )
                )
                // The subtitle checks only whether history has any tracks. It does not check which
                // list the row below actually shows.
                Text(
                    text = if (history.value.isNotEmpty()) "Basado en tus favoritos y reproducciones" else "Novedades y éxitos destacados",
                    style = MaterialTheme.typography.bodySmall.copy(color = BlueMuted, fontSize = 11.sp)
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = { viewModel.loadRecommendations(true) }, modifier = Modifier.size(28.dp)) {
                    // The refresh icon is built from isLoadingRecs and invoked in place, so its
                    // look can follow the loading state.
                    RecommendationRefreshIcon(isLoadingRecs)()
                }

                // Hiding goes only through the view model. This section has no visibility check of
                // its own, so the caller decides whether to add it.
                IconButton(onClick = { viewModel.setHideRecommendations(true) }, modifier = Modifier.size(28.dp)) {
                    HideRecommendationsIcon()
                }
            }
        }

        // Row de recomendaciones (LazyRow interno)
        val recsToShow = if (recommendations.value.isNotEmpty()) recommendations.value else trending.value

        // recsToShow falls back to trending only when recommendations is empty. If both are empty,
        // the row has no cards.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.padding(bottom = 20.dp)
        ) {
            // Only the first 10 tracks become cards, keyed by id so each card keeps its state when
            // the list changes. Ids must be unique within those 10, or LazyRow throws. The play
            // action still receives the full recsToShow list.
            items(recsToShow.take(10), key = { it.id }) { track ->
                RecommendCard(track) { RecommendationPlayAction(viewModel, track, recsToShow, onNavigateToPlayer)() }
            }
        }
    }
}

/** Icon of the button that hides the recommendations section. */
@Composable
internal fun HideRecommendationsIcon() {
    // The 18 dp icon sits inside the 28 dp button and uses the same muted tint as the subtitle.
    Icon(
        imageVector = Icons.Default.VisibilityOff,
        contentDescription = "Ocultar recomendaciones",
        modifier = Modifier.size(18.dp),
        tint = BlueMuted
    )
}
