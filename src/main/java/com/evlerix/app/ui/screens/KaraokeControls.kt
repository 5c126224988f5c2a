/*
 * Renders a one-row karaoke panel with a mic icon and label, a 0–1 slider for vocal attenuation, a
 * percentage readout and a close button. Each slider change is written both to the caller's
 * karaokeFactorState and to the shared KaraokeAudioProcessor instance, so the readout and the
 * audio stay in step. The close button only sets showKaraokeControlsState to false, and the caller
 * decides whether to hide the row.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.playback.KaraokeAudioProcessor

/**
 * The caller owns both state holders. This composable reads and writes them but never creates or
 * resets them.
 */
@Composable
fun KaraokeControls(karaokeFactorState: MutableFloatState, showKaraokeControlsState: MutableState<Boolean>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = "Karaoke",
            modifier = Modifier.size(22.dp),
            tint = Color(0xFF1ED760)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "Karaoke",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(8.dp))
        // The slider takes its value from the state, so it moves only because onValueChange writes
        // the state back. The processor is updated in the same callback, with no separate sync
        // step.
        Slider(
            value = karaokeFactorState.floatValue,
            onValueChange = {
                karaokeFactorState.floatValue = it
                KaraokeAudioProcessor.getInstance().vocalAttenuation = it
            },
            modifier = Modifier.weight(1f),
            valueRange = 0f..1f,
            colors = SliderDefaults.colors(
                thumbColor = Color(0xFF1ED760),
                activeTrackColor = Color(0xFF1ED760),
                inactiveTrackColor = Color.White.copy(alpha = 0.2f)
            )
        )
        Spacer(Modifier.width(8.dp))
        // The fraction is scaled by 100 and truncated, so 0.456 shows as 45% and 1.0 as 100%.
        Text(
            text = "${(karaokeFactorState.floatValue * 100).toInt()}%",
            color = Color(0xFF1ED760),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        IconButton(
            onClick = { showKaraokeControlsState.value = false },
            modifier = Modifier.size(32.dp)
        ) {
            Text("X", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
