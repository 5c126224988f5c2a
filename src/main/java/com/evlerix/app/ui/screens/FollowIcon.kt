/*
 * Draws a 20dp star icon that reflects follow state: a filled, tinted star while following and an
 * outlined white star otherwise.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holding the MutableState rather than a plain Boolean means reading value inside invoke
 * recomposes the icon whenever the state is flipped elsewhere.
 */
class FollowIcon(
    val isFollowing: MutableState<Boolean>
) {


    @Composable
    operator fun invoke() {
        val followIcon = if (isFollowing.value) Icons.Default.Star else Icons.Outlined.StarBorder
        val followTint = if (isFollowing.value) Color(0xFF1ED760) else Color.White
        // The content description stays "Seguir" in both states.
        Icon(
            imageVector = followIcon,
            contentDescription = "Seguir",
            tint = followTint,
            modifier = Modifier.size(20.dp)
        )
    }
}
