/*
 * Shows the current track's lyrics on a dark full-screen layout, highlights the line whose
 * timestamp has been reached and scrolls the list to it. A polling loop copies the player position
 * into local state every 60 ms; that time, plus a fixed lead and a user offset, picks the active
 * line, which drives both the scroll effect and each row's styling. Two overlays sit on top of the
 * lyrics. A karaoke panel writes vocal attenuation straight into the shared KaraokeAudioProcessor
 * instance, and a dialog nudges the sync offset in half-second steps. The offset exists only as
 * local remembered state for this screen.
 */
package com.evlerix.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.playback.KaraokeAudioProcessor
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.theme.TextSecondary
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Full-screen view with synchronized, auto-scrolling lyrics and karaoke controls.
 *
 * The playback position is polled from the playback controller every 60 ms.
 */
@Composable
fun LyricsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Track, lyrics and loading flag come from view-model flows, so a change in any of them
    // recomposes the screen.
    val currentTrack by viewModel.currentTrack.collectAsState()
    val lyricsResult by viewModel.lyrics.collectAsState()
    val isLoading by viewModel.isLoadingLyrics.collectAsState()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    
    // Atenuación vocal inicial tomada del procesador de Karaoke
    val vocalAttenuationState = remember { 
        // Reads the processor's attenuation only once, on first composition. After that the slider
        // keeps this state and the processor in step by writing to both.
        androidx.compose.runtime.mutableFloatStateOf(KaraokeAudioProcessor.getInstance().vocalAttenuation) 
    }
    var showKaraokeControls by remember { mutableStateOf(false) }
    var showSyncDialog by remember { mutableStateOf(false) }
    // Last polled player position in milliseconds. It starts at 0 until a controller reports one,
    // and every write recomposes the readers below.
    val currentTimeMsState = remember { androidx.compose.runtime.mutableLongStateOf(0L) }
    // User sync correction in milliseconds. The dialog changes it by ±500 and it has no bounds.
    // Because it uses remember and not a saveable state, it resets whenever the screen leaves
    // composition.
    val syncOffsetMsState = remember { androidx.compose.runtime.mutableLongStateOf(0L) }
    // Keyed on Unit, so one loop runs for the screen's lifetime and is cancelled when the screen
    // leaves composition.
    LaunchedEffect(Unit) {
        while (isActive) {
            // The controller is looked up on every tick so that one attached later is picked up.
            // While it is null, the last known position is kept.
            val controller = viewModel.playbackManager.controller
            if (controller != null) {
                currentTimeMsState.longValue = controller.currentPosition
            }
            delay(60)
        }
    }

    // Playback position plus a fixed 150 ms lead and the user's sync offset
    val currentTimeMs = currentTimeMsState.longValue + 150L + syncOffsetMsState.longValue

    // Last line, scanning from the start, whose time has been reached
    val activeIndex = remember(lyricsResult, currentTimeMs) {
        val lines = lyricsResult?.lines
        if (lyricsResult?.isSynced == true && !lines.isNullOrEmpty()) {
            var active = -1
            for (i in lines.indices) {
                if (currentTimeMs < lines[i].timeMs) break
                active = i
            }
            // The result stays -1 when the time is before the first line. The else branch also
            // returns -1 for unsynced or empty lyrics, so nothing is highlighted or scrolled.
            active
        } else {
            -1
        }
    }

    // Auto-scroll to the active line
    LaunchedEffect(activeIndex) {
        // Runs only when the active line changes, not on every tick. With -1, the list stays where
        // the user left it.
        if (activeIndex >= 0) {
            // The scroll runs in the screen's scope, so restarting this effect does not cancel the
            // animation already in flight.
            coroutineScope.launch {
                listState.animateScrollToItem(activeIndex)
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0D14)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            // Falls back to "Letras" while no track is loaded.
            EvlerixTopBar(
                title = currentTrack?.cleanTitle ?: "Letras",
                onBack = onBack,
                actions = {
                    // Mostrar botón de ajuste sync si existe letra sincronizada
                    if (lyricsResult?.isSynced == true) {
                        // The sync button appears only for synced lyrics. Its icon tint changes
                        // once any non-zero offset is set.
                        IconButton(onClick = { showSyncDialog = true }) {
                            Icon(
                                Icons.Default.GraphicEq, 
                                contentDescription = "Ajustar Sync", 
                                tint = if (syncOffsetMsState.longValue != 0L) Color(0xFF1ED760) else Color.White
                            )
                        }
                    }
                }
            )
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 0.dp),
            ) {
                // The loading branch is checked first, so the spinner replaces any previously
                // shown lyrics while a fetch is in progress.
                when {
                    isLoading -> {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(top = 80.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator(color = Color(0xFF1ED760))
                            Spacer(Modifier.height(16.dp))
                            Text(
                                "Obteniendo letras sincronizadas...",
                                color = TextSecondary, 
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // The `!!` operators are needed because the delegated state property cannot be
                    // smart-cast after the null check.
                    lyricsResult != null && lyricsResult!!.lines.isNotEmpty() -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(top = 16.dp, bottom = 140.dp),
                            verticalArrangement = Arrangement.spacedBy(22.dp),
                        ) {
                            itemsIndexed(lyricsResult!!.lines) { index, line ->
                                val isActive = index == activeIndex
                                // Unsynced lyrics get one uniform colour, no highlight and no
                                // tap-to-seek.
                                val isSynced = lyricsResult?.isSynced == true
                                // Each row animates between colours rather than jumping as the
                                // active index moves.
                                val lineColor by animateColorAsState(
                                    targetValue = when {
                                        !isSynced -> Color.White.copy(alpha = 0.85f)
                                        isActive -> Color(0xFF1ED760)
                                        else -> Color.White.copy(alpha = 0.45f)
                                    },
                                    label = "lyricLineColor",
                                )

                                Surface(
                                    color = if (isActive) Color.White.copy(alpha = 0.07f) else Color.Transparent,
                                    shape = RoundedCornerShape(10.dp),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = isSynced) {
                                            // This seeks to the line's raw timestamp. Example:
                                            // seeking to 5000 shows 5150 plus the offset, so the
                                            // tapped line becomes active only when the offset is
                                            // at least -150.
                                            viewModel.playbackManager.controller?.seekTo(line.timeMs)
                                        },
                                ) {
                                    // The active line gets a larger size and line height, so rows
                                    // around it shift as the highlight moves.
                                    Text(
                                        text = line.text,
                                        color = lineColor,
                                        fontSize = if (isActive) 24.sp else 18.sp,
                                        fontWeight = if (isActive) FontWeight.ExtraBold else FontWeight.SemiBold,
                                        lineHeight = if (isActive) 32.sp else 26.sp,
                                        textAlign = TextAlign.Start,
                                        style = MaterialTheme.typography.bodyMedium,
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    )
                                }
                            }
                        }
                    }
                    else -> {
                        // Shown when not loading and the result is null or has no lines.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                "No se encontraron letras disponibles para esta canción.",
                                color = TextSecondary, 
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }
        
        // Botón flotante para acceder al sub-panel de comandos de Karaoke
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 32.dp)
        ) {
            // The round button and the panel share showKaraokeControls, so only one of them is
            // visible at a time.
            if (!showKaraokeControls) {
                Surface(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable { showKaraokeControls = true },
                    shape = CircleShape,
                    color = if (vocalAttenuationState.floatValue > 0.05f) Color(0xFF1ED760) else Color(0xDD1F242D),
                    shadowElevation = 8.dp,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.2f))
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = if (vocalAttenuationState.floatValue > 0.05f) Icons.Default.Mic else Icons.Default.MicOff,
                            contentDescription = "Karaoke",
                            modifier = Modifier.size(24.dp),
                            tint = if (vocalAttenuationState.floatValue > 0.05f) Color.Black else Color.White
                        )
                    }
                }
            }
        }
        
        // Panel principal con controles de Karaoke (se despliega al tocar el icono)
        AnimatedVisibility(
            visible = showKaraokeControls,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp, vertical = 24.dp),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut()
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp)),
                shape = RoundedCornerShape(24.dp),
                color = Color(0xF21C212B),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.2f)),
                shadowElevation = 12.dp
            ) {
                Column(Modifier.padding(20.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Karaoke",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            "${(vocalAttenuationState.floatValue * 100.0).format(0)}%",
                            color = Color(0xFF1ED760)
                        )
                    }
                    // The Slider's default range is 0 to 1. Each drag step writes the value to the
                    // processor at once, so audio changes while the user drags.
                    Slider(
                        value = vocalAttenuationState.floatValue,
                        onValueChange = {
                            vocalAttenuationState.floatValue = it
                            KaraokeAudioProcessor.getInstance().vocalAttenuation = it
                        }
                    )
                    // Closing only hides the panel. The attenuation stays applied, and the round
                    // button reappears.
                    TextButton(
                        onClick = { showKaraokeControls = false },
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text("Cerrar", color = Color(0xFF1ED760))
                    }
                }
            }
        }

        // Diálogo de ajuste de sincronización
        if (showSyncDialog) {
            // Both dismissing and confirming just close the dialog. The offset is not reverted
            // either way.
            androidx.compose.material3.AlertDialog(
                onDismissRequest = { showSyncDialog = false },
                confirmButton = {
                    androidx.compose.material3.TextButton(onClick = { showSyncDialog = false }) {
                        Text("Cerrar", color = Color(0xFF1ED760))
                    }
                },
                title = {
                    Text(
                        "Sincronizar Letra",
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "Adelanta o retrasa los versos para calibrar el desfase:",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(16.dp))
                        
                        // Fila con botones de control de desfase
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Each tap moves the lyrics half a second later, because it lowers the
                            // time used to pick the active line.
                            androidx.compose.material3.OutlinedButton(
                                onClick = { syncOffsetMsState.longValue -= 500L },
                                shape = RoundedCornerShape(12.dp),
                                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.3f))
                            ) {
                                Text("-0.5s", color = Color.White)
                            }
                            
                            Surface(
                                shape = RoundedCornerShape(10.dp),
                                color = Color(0xFF12151C),
                                modifier = Modifier.clickable { syncOffsetMsState.longValue = 0L }
                            ) {
                                Text(
                                    text = when {
                                        syncOffsetMsState.longValue == 0L -> "OK (0.0s)"
                                        // Example: 1500 shows as "+1.5s". Negative values get
                                        // their minus sign from the formatter, so -500 shows as
                                        // "-0.5s".
                                        syncOffsetMsState.longValue > 0L -> "+${(syncOffsetMsState.longValue / 1000.0).format(1)}s"
                                        else -> "${(syncOffsetMsState.longValue / 1000.0).format(1)}s"
                                    },
                                    color = Color(0xFF1ED760),
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 14.sp,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                                )
                            }
                            
                            // Each tap moves the lyrics half a second earlier, because it raises
                            // the time used to pick the active line.
                            androidx.compose.material3.OutlinedButton(
                                onClick = { syncOffsetMsState.longValue += 500L },
                                shape = RoundedCornerShape(12.dp),
                                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.3f))
                            ) {
                                Text("+0.5s", color = Color.White)
                            }
                        }
                    }
                },
                containerColor = Color(0xFF1F242D)
            )
        }
    }
}

/**
 * Formats with a fixed US locale, so the decimal separator is always a dot whatever the device
 * language is. For example, 1.5.format(1) gives "1.5" and 37.4.format(0) gives "37".
 */
internal fun Double.format(digits: Int): String = String.format(Locale.US, "%.${digits}f", this)
