package com.evlerix.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.cyanNeon

/** Icono de repeat según el modo actual. */
internal class RepeatIcon(private val repeatMode: State<Int>) {
    @Composable
    operator fun invoke() {
        // Only REPEAT_MODE_ONE gets the single-track icon; every other value shows plain Repeat.
        val icon = if (repeatMode.value == Player.REPEAT_MODE_ONE) Icons.Default.RepeatOne else Icons.Default.Repeat
        // Only REPEAT_MODE_OFF is muted; any other mode, REPEAT_MODE_ONE included, is tinted cyanNeon.
        val color = if (repeatMode.value == Player.REPEAT_MODE_OFF) blueMuted else cyanNeon
        Icon(
            icon,
            contentDescription = "Repetir",
            modifier = Modifier.size(20.dp),
            tint = color,
        )
    }
}
