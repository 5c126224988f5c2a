/*
 * Composables for the sections of an artist page, each drawn from its parameters and holding no
 * state of its own. The only state read here is the caller's isLoadingTracks flag. The header's
 * play button and the featured playlist card both pass the same artistTracks, viewModel and
 * navigation callback to PlayArtistTracksAction, so both lead to the same playback. Every picture
 * goes through ArtworkImage, fed either the hero URL or a similar artist's artwork.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evlerix.app.R
import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.ArtworkImage

/** Hero picture with the artist's name, listeners and a play-all button. */
@Composable
internal fun ArtistHeader(
    heroImageUrl: String,
    context: Context,
    artist: Artist,
    artistTracks: List<Track>,
    viewModel: MainViewModel,
    onNavigateToPlayer: () -> Unit,
    monthlyListenersStr: String
) {
    // The box is 320.dp tall, and its content aligns to the bottom start. The picture is drawn
    // first and the name row is laid over its lower edge.
    Box(modifier = Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.BottomStart) {
        // The hero picture is drawn at 75% opacity beneath the white text.
        ArtworkImage(heroImageUrl, artist.name, Modifier.fillMaxSize().alpha(0.75f))
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // weight(1f) gives the text whatever width the 56.dp button leaves. A long name
            // therefore wraps to two lines and then ellipsizes instead of pushing the button out.
            Column(Modifier.weight(1f)) {
                Text(artist.name, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The listener text is shown as passed in, with no formatting here.
                Text(monthlyListenersStr, color = Color.White.copy(0.7f), fontSize = 13.sp)
            }
            // Clip comes before background, so the fixed fill colour is drawn as a circle behind
            // the icon.
            IconButton(
                onClick = PlayArtistTracksAction(artistTracks, viewModel, onNavigateToPlayer),
                modifier = Modifier.size(56.dp).clip(CircleShape).background(Color(0xFF1ED760))
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Reproducir todo", tint = Color.Black, modifier = Modifier.size(32.dp))
            }
        }
    }
}

/** Content of the artist radio card. */
@Composable
internal fun ArtistHeroContent(heroImageUrl: String, context: Context, artist: Artist) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        ArtworkImage(heroImageUrl, null, Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)))
        Spacer(Modifier.width(12.dp))
        // The weighted column takes the space left of the radio icon, so both lines ellipsize
        // rather than overlap it.
        Column(Modifier.weight(1f)) {
            Text("Radio de ${artist.name}", color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("Una mezcla basada en ${artist.name}", color = Color.White.copy(0.6f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Icons.Default.Radio, contentDescription = "Radio", tint = Color.White)
    }
}

/** Icon of the shuffle button beside "Canciones". */
@Composable
internal fun ArtistTracksShuffleIcon() {
    Icon(Icons.Default.Shuffle, contentDescription = "Aleatorio", tint = Color.White, modifier = Modifier.padding(8.dp))
}

/** Shown while the artist has no tracks: a spinner while loading, else a message. */
@Composable
internal fun ArtistTracksPlaceholder(isLoadingTracks: MutableState<Boolean>) {
    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        // Reading value subscribes this box to the caller's state, so clearing the flag swaps the
        // spinner for the message.
        if (isLoadingTracks.value) {
            CircularProgressIndicator(color = Color(0xFF1ED760))
        } else {
            Text("No se encontraron canciones de este artista.", color = Color.White.copy(0.6f))
        }
    }
}

/** A featured card titled [playlistNames] at [index] over the hero picture; a tap plays the artist's tracks. */
@Composable
internal fun ArtistDetailPlaylistCard(
    playlistNames: List<String>,
    index: Int,
    artistTracks: List<Track>,
    heroImageUrl: String,
    viewModel: MainViewModel,
    onNavigateToPlayer: () -> Unit,
    context: Context
) {
    // The whole 150.dp column is the tap target, and it starts the same artist playback as the
    // header button.
    Column(
        modifier = Modifier.width(150.dp).clickable(onClick = PlayArtistTracksAction(artistTracks, viewModel, onNavigateToPlayer)),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // index must be a valid position in playlistNames. The name at that position serves as
        // both the card title and the image description.
        ArtworkImage(heroImageUrl, playlistNames[index], Modifier.size(150.dp).clip(RoundedCornerShape(8.dp)))
        Text(playlistNames[index], color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** "Artistas similares": a row of round pictures; a tap opens that artist. */
@Composable
internal fun SimilarArtistsSection(similarArtists: List<Artist>, onSelectArtist: ((Artist) -> Unit)?, context: Context) {
    Text(
        "Artistas similares",
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 12.dp)
    )
    // Side padding sits inside the scrolling content, so the first and last pictures are inset but
    // still scroll to the edges.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // Keys use artist ids, which must be unique within similarArtists.
        items(similarArtists, key = { it.id }) { similar ->
            Column(
                modifier = Modifier.width(110.dp).clickable { onSelectArtist?.invoke(similar) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Clipping to CircleShape makes each similar artist's picture a 110.dp circle.
                ArtworkImage(similar.artworkUrl, similar.name, Modifier.size(110.dp).clip(CircleShape))
                Spacer(Modifier.height(6.dp))
                Text(similar.name, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Icon of the artist options button. */
@Composable
internal fun ArtistDetailMoreIcon() {
    // The icon is 20.dp and tinted white so it stands out on the dark page.
    Icon(Icons.Default.MoreVert, contentDescription = "Opciones", tint = Color.White, modifier = Modifier.size(20.dp))
}
