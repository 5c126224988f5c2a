/*
 * Shows every music source as a card, ordered by the saved source order from preferences, with any
 * source absent from that order appended. The enabled set and the order are both collected from
 * preference flows. The toggle and move helpers below launch sourceManager writes in
 * viewModelScope and return at once, and the cards change only when those flows emit again. Each
 * card gets its index and the full list so the move arrows know the first and last positions, and
 * it gets a badge colour chosen by position.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.evlerix.app.data.source.MusicSourceAdapter
import com.evlerix.app.data.source.SourceMetadata
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.theme.BgDeep
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.GlassBorder
import com.evlerix.app.ui.theme.SurfaceElevated
import kotlinx.coroutines.launch

// One badge colour per card position.
private val SourceBadgeColors = listOf(Color(0xFF00E676), Color(0xFF38BDF8), Color(0xFFFF5252), Color(0xFFB388FF))

/**
 * Every music source as a card, in the user's order (sources missing from it last): enable or
 * disable it, move it up or down.
 */
@Composable
fun SourcesScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit
) {
    val sourceManager = viewModel.repository.sourceManager
    // Starts as an empty set, so every card reads as disabled until the preference flow first
    // emits.
    val enabled by viewModel.preferences.enabledSources.collectAsState(initial = emptySet())
    val order by viewModel.preferences.sourcesOrder.collectAsState(initial = emptyList())
    // Recomputed only when order changes. Ids for which getAdapter gives null are dropped and
    // repeats removed, then sources whose id is not in order are added in sourceManager's own
    // order: with order [b, a, b] and sources a, b, c the list is [b, a, c].
    val allSources = remember(order) {
        order.mapNotNull { sourceManager.getAdapter(it) }.distinct() +
            sourceManager.allSources.filter { it.metadata.sourceId !in order }
    }

    Column(modifier = Modifier.fillMaxSize().background(BgDeep)) {
        EvlerixTopBar("Fuentes de música", onNavigateBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keyed by sourceId so a moved card keeps its identity; index feeds the badge colour
            // and the move arrows.
            itemsIndexed(allSources, key = { _, source -> source.metadata.sourceId }) { index, source ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(SurfaceElevated)
                        .border(1.dp, GlassBorder, RoundedCornerShape(16.dp))
                ) {
                    // Colours cycle by position: with four colours, index 4 gets the first one
                    // again.
                    SourceCardContent(
                        metadata = source.metadata,
                        isEnabled = source.metadata.sourceId in enabled,
                        viewModel = viewModel,
                        badgeColor = SourceBadgeColors[index % SourceBadgeColors.size],
                        index = index,
                        allSources = allSources,
                    )
                }
            }
        }
    }
}

/** The source's short badge text in its colour. */
@Composable
internal fun SourceBadgeContent(metadata: SourceMetadata, badgeColor: Color) {
    Text(
        text = metadata.badgeText,
        color = badgeColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** A small label naming one capability of the source. */
@Composable
internal fun CapabilityChip(label: String, textColor: Color) {
    // The chip background is the label colour at 12% alpha.
    Surface(shape = RoundedCornerShape(6.dp), color = textColor.copy(alpha = 0.12f)) {
        Text(label, color = textColor, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp))
    }
}

/** Enables or disables the source; searches and trending read the enabled set each time. */
internal fun setSourceEnabled(viewModel: MainViewModel, metadata: SourceMetadata, enabled: Boolean) {
    // Fire-and-forget in viewModelScope, so the write is not tied to this composable; nothing here
    // waits for it or reports a failure.
    viewModel.viewModelScope.launch { viewModel.repository.sourceManager.setSourceEnabled(metadata.sourceId, enabled) }
}

internal fun moveSourceUp(viewModel: MainViewModel, metadata: SourceMetadata) {
    // The cards only re-sort once the sourcesOrder flow emits a new order, which makes
    // remember(order) rebuild allSources.
    viewModel.viewModelScope.launch { viewModel.repository.sourceManager.moveSourceUp(metadata.sourceId) }
}

internal fun moveSourceDown(viewModel: MainViewModel, metadata: SourceMetadata) {
    viewModel.viewModelScope.launch { viewModel.repository.sourceManager.moveSourceDown(metadata.sourceId) }
}

/** Up arrow, muted on the first card (whose button is disabled). */
@Composable
internal fun SourceMoveUpIcon(index: Int) {
    // Muted only for index 0.
    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Subir", tint = if (index > 0) Color.White else BlueMuted.copy(alpha = 0.4f))
}

/** Down arrow, muted on the last card (whose button is disabled). */
@Composable
internal fun SourceMoveDownIcon(index: Int, allSources: List<MusicSourceAdapter>) {
    // Muted when index equals lastIndex, so with four sources only card 3 is muted.
    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Bajar",
        tint = if (index < allSources.lastIndex) Color.White else BlueMuted.copy(alpha = 0.4f))
}
