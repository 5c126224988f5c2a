/*
 * Draws a fixed-size 20dp shuffle icon whose tint shows the shuffle state: cyanNeon when it is on
 * and blueMuted when it is off.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.cyanNeon

/** Icono de shuffle. */
internal class ShuffleIcon(private val shuffle: State<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading shuffle.value during composition makes the icon recompose with the new tint
        // whenever that State changes.
        Icon(
            Icons.Default.Shuffle,
            contentDescription = "Aleatorio",
            modifier = Modifier.size(20.dp),
            tint = if (shuffle.value) cyanNeon else blueMuted,
        )
    }
}
