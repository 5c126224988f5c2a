/*
 * Renders a "Videos populares" heading followed by a rounded, bordered card whose content is a
 * PopularTracksColumn built from the same tracks, view model, navigation callback and state
 * holders. The class stores its inputs at construction and draws only when invoked inside a lazy
 * list item scope.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class PopularVideosItem(
    private val artistTracks: List<Track>,
    private val viewModel: MainViewModel,
    private val onNavigateToPlayer: () -> Unit,
    private val currentTrackState: State<Track?>,
    private val favoriteTracksState: State<List<Track>>,
) {

    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        with(lazyItemScope) {
        Text(
            text = "Videos populares",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 12.dp)
        )

        // The card is inset 16dp on each side to line up with the heading's start and end padding;
        // its content constructs the column and immediately invokes it, passing the State holders
        // themselves rather than their current values.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF141414),
            border = BorderStroke(1.dp, Color(0x1AFFFFFF)),
            content = { PopularTracksColumn(
                artistTracks = artistTracks,
                viewModel = viewModel,
                onNavigateToPlayer = onNavigateToPlayer,
                currentTrack = currentTrackState,
                favoriteTracks = favoriteTracksState
            )() }
        )
        }
    }
}
