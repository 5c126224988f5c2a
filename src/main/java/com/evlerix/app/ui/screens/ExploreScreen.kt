/*
 * Renders the Explore screen as one vertical scrolling list: a title, the genre category rows, a
 * second heading and then one row per trending track. Track data comes from the view model's state
 * flows, so each new value recomposes the list. The play and search callbacks are handed down to
 * the rows rather than used here.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.TextPrimary
import com.evlerix.app.ui.theme.bgDeep

@Composable
fun ExploreScreen(
    viewModel: MainViewModel,
    onPlayTrack: () -> Unit,
    onNavigateToSearch: (String) -> Unit
) {
    // Both reads subscribe through collectAsState, so a new trending list or a change of current
    // track recomposes this screen.
    val trending by viewModel.trendingTracks.collectAsState()
    val currentTrack by viewModel.currentTrack.collectAsState()

    // remember keeps this list across recompositions, so the six categories and their gradient
    // colors are built once while the screen stays in composition.
    val categories = remember {
        listOf(
            GenreCategory("Éxitos Mundiales", listOf(Color(0xFF00F2FE), Color(0xFF4FACFE)), "Top hits"),
            GenreCategory("Urbano & Trap", listOf(Color(0xFFFF0844), Color(0xFFFFB199)), "Urbano latino"),
            GenreCategory("Electrónica & Club", listOf(Color(0xFFB224EF), Color(0xFF7579FF)), "Electronic dance"),
            GenreCategory("Rock & Alt", listOf(Color(0xFFF857A6), Color(0xFFFF5858)), "Alternative rock"),
            GenreCategory("R&B & Neo-Soul", listOf(Color(0xFF43E97B), Color(0xFF38F9D7)), "R&B soul"),
            GenreCategory("Pop Internacional", listOf(Color(0xFFFA709A), Color(0xFFFEE140)), "Pop internacional")
        )
    }

    // The 100dp bottom content padding lets the last track row scroll up past the bottom edge
    // instead of stopping flush with it.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDeep)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 100.dp)
    ) {
        item {
            Text(
                text = "Explorar",
                color = TextPrimary,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 24.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }

        item {
            // CategoryRowsContent returns a function, which is called at once with this item scope
            // as its argument.
            CategoryRowsContent(categories, onNavigateToSearch)(this)
        }

        item {
            Text(
                text = "Trending en EvleRix",
                color = TextPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
            )
        }

        // Each row gets the whole trending list and the current track's id, which is null when no
        // track is current.
        items(trending) { track ->
            TrackRow(
                track = track,
                viewModel = viewModel,
                currentTrackList = trending,
                onNavigateToPlayer = onPlayTrack,
                currentTrackId = currentTrack?.id
            )
        }
    }
}
