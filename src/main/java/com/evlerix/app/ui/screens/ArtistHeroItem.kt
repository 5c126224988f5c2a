/*
 * Renders an artist hero card inside a lazy list. Tapping anywhere on the card asks the view model
 * to start radio for the artist's name. Once the view model invokes the callback it was given, a
 * short toast appears and the screen navigates to the player. State is only the constructor
 * arguments, and the composable is an extension on LazyItemScope, so it must be called from a lazy
 * list item. The card's inner visuals are drawn by ArtistHeroContent.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evlerix.app.data.model.Artist
import com.evlerix.app.ui.MainViewModel

/**
 * Hero del artista — clickeable, arranca radio directamente.
 */
internal class ArtistHeroItem(
    private val viewModel: MainViewModel,
    private val artist: Artist,
    private val context: Context,
    private val onNavigateToPlayer: () -> Unit,
    private val heroImageUrl: String
) {
    @Composable
    fun LazyItemScope.Invoke() {
        // Remembered so the click lambda is rebuilt only when one of these four keys changes;
        // heroImageUrl is not a key because the lambda never reads it.
        val onRadioClick: () -> Unit = remember(viewModel, artist, context, onNavigateToPlayer) {
            {
                // The toast and navigation live in the callback handed to startArtistRadio, so
                // they run only when the view model calls it, not at tap time.
                viewModel.startArtistRadio(artist.name) {
                    Toast.makeText(
                        context,
                        "📻 Radio de ${artist.name} iniciada",
                        Toast.LENGTH_SHORT
                    ).show()
                    onNavigateToPlayer()
                }
            }
        }

        // The clip comes before clickable so the touch ripple stays inside the same 20.dp rounded
        // shape as the surface.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(20.dp))
                .clickable(onClick = onRadioClick),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF141414),
            border = BorderStroke(1.dp, Color(0x1AFFFFFF))
        ) {
            ArtistHeroContent(heroImageUrl, context, artist)
        }
    }
}
