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

import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.cyanNeon

/** Icono de repeat según el modo actual. */
internal class RepeatIcon(private val repeatMode: State<Int>) {
    @Composable
    operator fun invoke() {
        // Only mode 1 gets the single-track icon; every other value shows plain Repeat.
        val icon = if (repeatMode.value == 1) Icons.Default.RepeatOne else Icons.Default.Repeat
        // Only mode 0 is muted; any nonzero mode, 1 included, is tinted cyanNeon.
        val color = if (repeatMode.value == 0) blueMuted else cyanNeon
        Icon(
            icon,
            contentDescription = "Repetir",
            modifier = Modifier.size(20.dp),
            tint = color,
        )
    }
}
