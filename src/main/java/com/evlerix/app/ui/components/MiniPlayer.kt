/*
 * Draws the collapsed player shown above the dock: the artwork, title and artist, then like,
 * play/pause and next buttons, with a progress bar beneath. All state comes in as parameters and
 * every tap goes out through a callback, so the caller decides what each action does. Progress is
 * passed as a lambda and read by the indicator itself, so position updates redraw the bar without
 * recomposing the rest of the row.
 */
package com.evlerix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.CyanNeon
import com.evlerix.app.ui.theme.SurfaceElevated
import com.evlerix.app.ui.theme.TextPrimary

/** The bar above the dock: tap the row to expand the player, tap the artist to open it. */
@Composable
fun MiniPlayer(
    track: Track,
    isPlaying: Boolean,
    progress: () -> Float,
    onPlayerClick: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    isLiked: Boolean,
    onLike: () -> Unit,
    isBuffering: Boolean,
    onArtistClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip comes before the background and click so that both the fill and the ripple keep the
    // rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceElevated)
            .clickable(onClick = onPlayerClick)
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = track.artworkUrl,
                contentDescription = null,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // cleanTitle is shown here and not the raw title.
                Text(track.cleanTitle, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The artist's own clickable takes the tap, so tapping the artist opens it instead
                // of expanding the player.
                Text(track.artist, color = BlueMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable { onArtistClick(track.artist) })
            }
            IconButton(onClick = onLike) {
                Icon(if (isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = "Me gusta", tint = if (isLiked) CyanNeon else BlueMuted)
            }
            IconButton(onClick = onPlayPause) {
                // While buffering a spinner replaces the icon, but the button stays enabled and
                // still calls onPlayPause.
                if (isBuffering) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = CyanNeon, strokeWidth = 2.dp)
                } else {
                    Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying) "Pausar" else "Reproducir", tint = TextPrimary)
                }
            }
            IconButton(onClick = onNext) {
                Icon(Icons.Default.SkipNext, contentDescription = "Siguiente", tint = TextPrimary)
            }
        }
        // progress is passed as a lambda, so its value is read when the indicator draws and not
        // when MiniPlayer composes.
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).padding(bottom = 4.dp),
            color = CyanNeon,
            trackColor = BlueMuted.copy(alpha = 0.2f),
        )
    }
}
