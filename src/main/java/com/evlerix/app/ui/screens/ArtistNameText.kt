/*
 * Shows an artist's name as one bold white line at 17sp.
 */
package com.evlerix.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.evlerix.app.data.model.Artist

class ArtistNameText(
    val artist: Artist
) {


    /**
     * The AnimatedVisibilityScope parameter is not read. It only limits callers to an
     * animated-visibility content block.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // A single line with ellipsis keeps a long name from wrapping and changing the height of
        // its container.
        Text(
            text = artist.name,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
