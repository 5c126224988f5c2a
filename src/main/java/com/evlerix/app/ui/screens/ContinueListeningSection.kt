/*
 * Renders a "continue listening" block inside a lazy list item: a bold heading, then a card for
 * the current track. The outer function builds the clickable card and passes the track and
 * playback states to ContinueListeningCardContent. ContinueListeningCardContent reads those State
 * values during composition, so the row updates when they change. Tapping the card calls the
 * navigation callback, and the button inside asks the view model to toggle playback.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.evlerix.app.R
import com.evlerix.app.ui.components.ArtworkImage
import com.evlerix.app.ui.theme.textSecondary
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.GlassCard
import com.evlerix.app.ui.theme.surfaceElevated
import com.evlerix.app.ui.theme.textPrimary

/**
 * Emits the heading and the card as two separate children. The heading always appears, even with
 * no current track, because the null check happens only inside the card content.
 */
@Composable
fun LazyItemScope.ContinueListeningSection(
    onNavigateToPlayer: () -> Unit,
    viewModel: MainViewModel,
    context: Context,
    currentTrack: State<Track?>,
    isPlaying: State<Boolean>
) {
    Text(
        text  = "Continuar escuchando",
        style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(bottom = 10.dp)
    )
    // The clickable comes before the padding, so the 20dp bottom gap belongs to the tap area that
    // opens the player.
    GlassCard(
        modifier  = Modifier
            .fillMaxWidth()
            .clickable { onNavigateToPlayer() }
            .padding(bottom = 20.dp),
        cornerRadius = 16.dp,
        backgroundColor = surfaceElevated
    ) { ContinueListeningCardContent(viewModel, context, currentTrack, isPlaying) }
}

/** The current track's artwork, title and artist, with a play/pause button. */
@Composable
internal fun BoxScope.ContinueListeningCardContent(
    viewModel: MainViewModel,
    context: Context,
    currentTrack: State<Track?>,
    isPlaying: State<Boolean>
) {
    // When no track is set, nothing is drawn inside the card, but the card itself is still
    // composed and still clickable.
    val track = currentTrack.value ?: return
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        ArtworkImage(track.artworkUrl, null, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)))
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column the width left after the 56dp artwork, the 12dp spacer
        // and the button. Long titles then end in an ellipsis instead of pushing the button out of
        // the row.
        Column(Modifier.weight(1f)) {
            Text(track.cleanTitle, color = textPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The button handles its own taps, so pressing it toggles playback without also navigating
        // to the player.
        IconButton(onClick = { viewModel.togglePlayPause() }) {
            // While isPlaying is true, this shows the Pause icon described as "Pausar"; otherwise
            // it shows PlayArrow with "Reproducir".
            Icon(
                if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying.value) "Pausar" else "Reproducir",
                tint = textPrimary
            )
        }
    }
}
