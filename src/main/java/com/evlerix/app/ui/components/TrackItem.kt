/*
 * Draws one track row: artwork, title, artist with duration, a like button and an optional
 * add-to-queue button. The current track gets a filled background and a highlighted title, and the
 * other rows stay transparent. A tap calls onPlay, a long press calls onLongClick when one is
 * given, and each optional callback left null removes its gesture or button.
 */
package com.evlerix.app.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.CyanNeon
import com.evlerix.app.ui.theme.SurfaceElevated
import com.evlerix.app.ui.theme.TextPrimary

/** A track row: artwork, title, artist and duration, the current track highlighted, like and add to queue. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackItem(
    track: Track,
    isCurrentTrack: Boolean,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAddToQueue: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The clip comes before the background and the click, and the padding comes last, so the
    // highlight and the ripple fill the whole rounded row including its padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrentTrack) SurfaceElevated else SurfaceElevated.copy(alpha = 0f))
            .combinedClickable(onClick = onPlay, onLongClick = onLongClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ArtworkImage draws the placeholder when artworkUrl is missing or fails to load.
        ArtworkImage(track.artworkUrl, null, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(track.cleanTitle, color = if (isCurrentTrack) CyanNeon else TextPrimary, fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Artist and duration share one line and are ellipsized together when the row is
            // narrow.
            Text("${track.artist} · ${track.durationFormatted}", color = BlueMuted, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onToggleFavorite) {
            Icon(if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = "Me gusta", tint = if (isFavorite) CyanNeon else BlueMuted)
        }
        // With no onAddToQueue the button is left out, so the title column gets the freed width.
        if (onAddToQueue != null) {
            IconButton(onClick = onAddToQueue) {
                Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = "Agregar a la cola", tint = BlueMuted)
            }
        }
    }
}
