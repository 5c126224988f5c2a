/*
 * Shows the artists found in the view model's listening history and trending tracks as a
 * scrollable list. ArtistsScreen collects both track flows as state and splits each track's artist
 * text into single names. It removes duplicate names regardless of case and sorts them
 * alphabetically, recomputing only when either list changes. Each name becomes a card that passes
 * its Artist to onNavigateToArtist, and an empty result shows a message instead of the list.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import com.evlerix.app.R
import androidx.compose.ui.unit.dp

import com.evlerix.app.data.model.Artist
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.ArtworkImage
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.theme.bgDeep
import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.surfaceElevated
import com.evlerix.app.ui.theme.textPrimary

@Composable
fun ArtistsScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToArtist: (Artist) -> Unit
) {
    val trending by viewModel.trendingTracks.collectAsState()
    val history by viewModel.historyTracks.collectAsState()

    val artists = remember(trending, history) {
        // History comes before trending, so an artist found in both lists takes its artwork from
        // the history track, because the first occurrence is kept.
        val allTracks = (history + trending)

        // Separa artistas combinados como:
        // "A, B", "A & B", "A feat. B", "A ft. B", "A featuring B", "A with B", "A / B".
        val joinerRegex = Regex(
            pattern = """(?i)\s*(?:,|&|\bfeat\b\.?|\bft\b\.?|\bfeaturing\b|\bwith\b|/)\s*"""
        )

        // Usamos el nombre en minúsculas como clave para evitar duplicados.
        val uniqueArtists = LinkedHashMap<String, Artist>()

        for (track in allTracks) {
            val raw = track.artist
            if (raw.isBlank()) continue

            // Example: "Ana & Bo feat. Cy" splits into "Ana", "Bo" and "Cy". Word boundaries stop
            // "with" from splitting a name like "Smithson". Pieces shorter than two characters are
            // dropped, so "A, B" yields nothing, and "Various Artists" is excluded.
            val parts = raw
                .split(joinerRegex)
                .map { it.trim() }
                .filter { it.isNotEmpty() && it.length >= 2 }
                .filterNot { it.equals("various artists", ignoreCase = true) }

            for (p in parts) {
                val key = p.lowercase()
                // A lowercase key makes "ABBA" and "abba" count as one artist, which keeps the
                // casing and artwork of whichever form appeared first.
                if (uniqueArtists.containsKey(key)) continue

                // The id is the trimmed name as first seen, so two artists that share a name share
                // an id.
                uniqueArtists[key] = Artist(
                    id = p, // mantenemos el nombre como id
                    name = p,
                    artworkUrl = track.artworkUrl
                )
            }
        }

        // Orden final: alfabético por nombre (case-insensitive)
        uniqueArtists.values
            .toList()
            .sortedBy { it.name.lowercase() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDeep)
    ) {
        EvlerixTopBar(title = "Artistas", onBack = onNavigateBack)

        // The list is empty when there are no tracks or when every artist string was blank or
        // filtered out.
        if (artists.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = "Aún no tienes artistas en tu colección.",
                    color = blueMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(artists) { artist ->
                    ArtistCard(
                        artist = artist,
                        onClick = { onNavigateToArtist(artist) }
                    )
                }
            }
        }
    }
}

/** An artist's round picture and name; a tap opens the artist. */
@Composable
private fun ArtistCard(artist: Artist, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The surface colour shows behind the circular crop wherever the artwork does not cover
        // it.
        ArtworkImage(artist.artworkUrl, artist.name, Modifier.size(56.dp).clip(CircleShape).background(surfaceElevated))
        Spacer(Modifier.width(14.dp))
        Text(artist.name, color = textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
    }
}
