package com.evlerix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.GlassCard
import com.evlerix.app.ui.theme.surfaceElevated
import com.evlerix.app.ui.theme.textPrimary

/**
 * Header plus a tappable card for the current track. Tapping anywhere on the card opens the
 * player, while the track, playback state and context are passed through to
 * ContinueListeningCardContent.
 */
@Composable
fun LazyItemScope.ContinueListeningSection(
    onNavigateToPlayer: () -> Unit,
    viewModel: MainViewModel,
    context: Context,
    currentTrack: State<Track?>,
    isPlaying: State<Boolean>
) {
    Text(
        text  = "Continuar escuchando",
        style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(bottom = 10.dp)
    )
    GlassCard(
        modifier  = Modifier
            .fillMaxWidth()
            .clickable { onNavigateToPlayer() }
            .padding(bottom = 20.dp),
        cornerRadius = 16.dp,
        glowColor = surfaceElevated
    ) { ContinueListeningCardContent(viewModel, context, currentTrack, isPlaying) }
}
