/*
 * Builds the home screen's "made for you" section: a heading and then a horizontal row of five mix
 * cards. Each card's tracks come from the history, recommendation and trending states. Each list
 * is cached with remember and rebuilt only when its keys change. The cards get their list along
 * with the view model, context and navigation callback.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.textPrimary
import java.util.Random

internal class HomeMixesItem(
    val history: State<List<Track>>,
    val viewModel: MainViewModel,
    val context: Context,
    val onNavigateToPlayer: () -> Unit,
    val recommendations: State<List<Track>>,
    val trending: State<List<Track>>
)

@Composable
internal operator fun HomeMixesItem.invoke() {
    Text(
        text = "Hecho para ti (Mixes diarios)",
        style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(top = 8.dp, bottom = 12.dp)
    )

    /**
     * All three sources are joined and de-duplicated by id, keeping the first occurrence. For
     * example, history [A,B], recs [B,C] and trending [C,D] give [A,B,C,D].
     */
    val basePoolForMixes = remember(history.value, recommendations.value, trending.value) {
        (history.value + recommendations.value + trending.value).distinctBy { it.id }
    }
    val safePool = if (basePoolForMixes.isNotEmpty()) basePoolForMixes else trending.value

    /**
     * This list puts the user's own tracks first: up to 10 from history, then up to 15
     * recommendations, then all of trending, de-duplicated and capped at 25. With 10 distinct
     * history tracks and 15 new recommendations, trending never makes the cut.
     */
    val mix1Tracks = remember(safePool, history.value, recommendations.value, trending.value) {
        (history.value.take(10) + recommendations.value.take(15) + trending.value).distinctBy { it.id }.take(25)
    }
    
    /**
     * Each fixed seed shuffles the same pool into the same order on every rebuild, so these mixes
     * stay stable between recompositions, while the three different seeds make them differ.
     */
    val mixPopTracks = remember(safePool) { safePool.shuffled(Random(101)).take(25) }
    val mixAcousticTracks = remember(safePool) { safePool.shuffled(Random(202)).take(25) }
    /**
     * Trending tracks lead this list, and the rest of the pool fills the remaining spots up to 25.
     */
    val mixGlobalTracks = remember(trending.value, safePool) { (trending.value + safePool).distinctBy { it.id }.take(25) }
    val mixChillTracks = remember(safePool) { safePool.shuffled(Random(303)).take(25) }

    LazyRow(
        modifier = Modifier.padding(bottom = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { DailyMixOneItem(mix1Tracks, viewModel, context, onNavigateToPlayer, history) }
        item { DailyMixPopItem(mixPopTracks, viewModel, context, onNavigateToPlayer) }
        item { DailyMixAcousticItem(mixAcousticTracks, viewModel, context, onNavigateToPlayer) }
        item { MixGlobalItem(mixGlobalTracks, viewModel, context, onNavigateToPlayer)(this) }
        item { MixChillItem(mixChillTracks, viewModel, context, onNavigateToPlayer)(this) }
    }
}
