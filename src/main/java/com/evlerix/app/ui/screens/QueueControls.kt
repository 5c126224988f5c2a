/*
 * Stateless rows for the playback queue. QueueControls lays out shuffle, previous, play/pause,
 * next and repeat evenly across the width. QueueUpcomingItem shows one queued track with its
 * number and its move and remove buttons. Both only forward taps to the callbacks they are given;
 * the caller owns the state and decides what each action does.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.textPrimary

/** Shuffle, previous, play/pause, next and repeat, shared by the queue tab and the player tab. */
@Composable
fun QueueControls(
    hasUpcoming: Boolean,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    isPlaying: Boolean,
    shuffleOn: Boolean,
    onShuffle: () -> Unit,
    repeatMode: Int,
    onRepeat: () -> Unit,
) {
    // ShuffleIcon and RepeatIcon each get a State from rememberUpdatedState, which keeps one
    // remembered holder and writes the newest shuffleOn or repeatMode into it on every
    // composition; their results are invoked as button content below.
    val shuffleIcon = ShuffleIcon(rememberUpdatedState(shuffleOn))
    val repeatIcon = RepeatIcon(rememberUpdatedState(repeatMode))
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onShuffle) { shuffleIcon() }
        IconButton(onClick = onPrevious) { Icon(Icons.Default.SkipPrevious, "Anterior", tint = textPrimary) }
        // The centre button is larger, 56dp around a 40dp icon, and swaps both icon and
        // description on isPlaying.
        IconButton(onClick = onPlayPause, modifier = Modifier.size(56.dp)) {
            Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying) "Pausar" else "Reproducir",
                modifier = Modifier.size(40.dp), tint = textPrimary)
        }
        // With no upcoming tracks the button is disabled and, since the tint is set explicitly, it
        // is also drawn muted.
        IconButton(onClick = onNext, enabled = hasUpcoming) {
            Icon(Icons.Default.SkipNext, "Siguiente", tint = if (hasUpcoming) textPrimary else blueMuted)
        }
        IconButton(onClick = onRepeat) { repeatIcon() }
    }
}

/** One upcoming track: tap plays it; move it up or down, or drop it from the queue. */
@Composable
fun QueueUpcomingItem(
    track: Track,
    position: Int,
    onClick: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // position is zero-based; it is shown from 1, so position 0 reads 1.
        Text("${position + 1}", color = blueMuted, fontSize = 12.sp, modifier = Modifier.padding(end = 10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(track.cleanTitle, color = textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = blueMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The first upcoming track has the current one above it: it can't go further up.
        IconButton(onClick = onMoveUp, enabled = position > 0) { Icon(Icons.Default.KeyboardArrowUp, "Subir", tint = blueMuted) }
        IconButton(onClick = onMoveDown) { Icon(Icons.Default.KeyboardArrowDown, "Bajar", tint = blueMuted) }
        IconButton(onClick = onRemove) { Icon(Icons.Default.Close, "Quitar", tint = blueMuted) }
    }
}
