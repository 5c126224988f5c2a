/*
 * Renders an artist's featured section: a bold header, then a horizontally scrolling row of four
 * playlist cards whose titles are built from the artist's name. The artist is used only to build
 * those titles. The tracks, hero image URL, view model, player callback and context are passed
 * unchanged to every ArtistDetailPlaylistCard. Invoking it needs a LazyItemScope, so it is called
 * as one item of an enclosing lazy list, though the scope itself goes unused.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class ArtistDetailFeaturedRow(
    private val artist: Artist,
    private val artistTracks: List<Track>,
    private val heroImageUrl: String,
    private val viewModel: MainViewModel,
    private val onNavigateToPlayer: () -> Unit,
    private val context: Context
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // The header's 16dp start and end padding matches the row's horizontal content padding, so
        // the first card lines up with the title.
        Text(
            text = "Funciones destacadas",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 12.dp)
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Listas destacadas generadas a partir del nombre del artista
            val featuredPlaylists = listOf("This Is ${artist.name}", "${artist.name} Essentials", "Radio Mix • ${artist.name}", "Lo Mejor de ${artist.name}")
            // Keys are the titles, which are always distinct for one name because their fixed
            // parts differ in length or leading text. Each card gets the whole title list and its
            // index, and the lambda's title argument is ignored.
            itemsIndexed(
                featuredPlaylists,
                key = { _, title -> title }
            ) { index, _ ->
                ArtistDetailPlaylistCard(
                    playlistNames = featuredPlaylists,
                    index = index,
                    artistTracks = artistTracks,
                    heroImageUrl = heroImageUrl,
                    viewModel = viewModel,
                    onNavigateToPlayer = onNavigateToPlayer,
                    context = context,
                )
            }
        }
    }
}
