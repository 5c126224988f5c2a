/*
 * Renders search as a text field bound to the view model's query, a row of source chips, and one
 * lazy list whose content depends on the query and results. Every edit, every clear and every tap
 * on a recent search goes through onSearchQueryChanged, and the chips go through
 * setSearchSourceFilter. The view model therefore owns all search state, and this screen only
 * collects its flows. Results come from filteredSearchResults, so the list already reflects the
 * chosen source.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.TrackItem
import com.evlerix.app.ui.theme.BgDeep
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.GlassBorder
import com.evlerix.app.ui.theme.TextPrimary

/**
 * Search over the enabled sources. The query lives in the view model, so a genre picked in Explore
 * shows here with its results. A blank query shows the user's recent searches; the chips filter the
 * results by source. A result plays with the results as the queue; a long press adds it to a playlist.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    viewModel: MainViewModel,
    onPlayTrack: () -> Unit
) {
    val query by viewModel.searchQuery.collectAsState()
    val results by viewModel.filteredSearchResults.collectAsState()
    val recentSearches by viewModel.recentSearches.collectAsState()
    val sourceFilter by viewModel.searchSourceFilter.collectAsState()
    // The enabled sources come from a flow with an empty initial list, so until it emits only the
    // Todas chip is shown.
    val sources by viewModel.repository.sourceManager.enabledSourcesFlow.collectAsState(initial = emptyList())
    val currentTrack by viewModel.currentTrack.collectAsState()
    val favorites by viewModel.favoriteTracks.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(BgDeep).statusBarsPadding().padding(horizontal = 16.dp)) {
        Text(
            "Buscar",
            color = TextPrimary,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 24.sp,
            modifier = Modifier.padding(vertical = 12.dp)
        )
        // The field shows whatever the view model holds, so each keystroke must round-trip through
        // onSearchQueryChanged to appear.
        OutlinedTextField(
            value = query,
            onValueChange = { viewModel.onSearchQueryChanged(it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Canciones, artistas o álbumes") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = BlueMuted) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Shown only when there is text; setting the query to empty sends the list to
                    // the blank branch and its recent searches.
                    IconButton(onClick = { viewModel.onSearchQueryChanged("") }) {
                        Icon(Icons.Default.Clear, contentDescription = "Borrar búsqueda", tint = BlueMuted)
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = TextPrimary,
                unfocusedBorderColor = GlassBorder
            )
        )

        // Source filter: all sources, or one of the enabled ones.
        LazyRow(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                // Selected exactly when no source filter is set.
                FilterChip(selected = sourceFilter == null, onClick = { viewModel.setSearchSourceFilter(null) }, label = { Text("Todas") })
            }
            // Keyed by sourceId. A tap always sets this source's id, so tapping a selected chip
            // keeps it selected; only Todas clears the filter.
            items(sources, key = { it.metadata.sourceId }) { source ->
                FilterChip(
                    selected = sourceFilter == source.metadata.sourceId,
                    onClick = { viewModel.setSearchSourceFilter(source.metadata.sourceId) },
                    label = { Text(source.metadata.displayName) }
                )
            }
        }

        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 100.dp)) {
            // isBlank also covers whitespace, so a query of only spaces shows recent searches
            // rather than a no-results line; with no recent searches this branch leaves the list
            // empty.
            if (query.isBlank()) {
                if (recentSearches.isNotEmpty()) {
                    item {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("Búsquedas recientes", color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            TextButton(onClick = { viewModel.clearRecentSearches() }) { Text("Borrar", color = BlueMuted) }
                        }
                    }
                    // A tap makes the recent search the query again through the same
                    // onSearchQueryChanged path as typing; the close button removes just that
                    // entry.
                    items(recentSearches) { recent ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { viewModel.onSearchQueryChanged(recent) }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.History, contentDescription = null, tint = BlueMuted)
                            Spacer(Modifier.width(12.dp))
                            Text(recent, color = TextPrimary, modifier = Modifier.weight(1f))
                            IconButton(onClick = { viewModel.removeRecentSearch(recent) }) {
                                Icon(Icons.Default.Close, contentDescription = "Quitar $recent", tint = BlueMuted)
                            }
                        }
                    }
                }
            } else if (results.isEmpty()) {
                item {
                    // Reached only for a non-blank query with no results left after the source
                    // filter.
                    Text("Sin resultados para \"$query\"", color = BlueMuted, style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(vertical = 24.dp))
                }
            } else {
                // Tracks are keyed by id. Playing a result passes the whole filtered result list
                // as the queue, then onPlayTrack runs; favourite state is found by scanning
                // favoriteTracks for the same id.
                items(results, key = { it.id }) { track ->
                    TrackItem(
                        track = track,
                        isCurrentTrack = currentTrack?.id == track.id,
                        isFavorite = favorites.any { it.id == track.id },
                        onPlay = {
                            viewModel.playTrack(track, results)
                            onPlayTrack()
                        },
                        onToggleFavorite = ToggleFavoriteAction(viewModel, track),
                        onAddToQueue = AddToQueueAction(viewModel, track),
                        onLongClick = { viewModel.showAddToPlaylist(track) }
                    )
                }
            }
        }
    }

    // Composed on every pass; it draws nothing until a long press stores a track in
    // addToPlaylistTrack.
    AddToPlaylistDialog(viewModel)
}
