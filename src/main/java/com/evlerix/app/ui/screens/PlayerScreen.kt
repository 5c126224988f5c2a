/*
 * Draws the expanded player as a tab row above one tab body, with a single selectedTab state
 * choosing which body is composed and the sub-screens' back calls setting it back to the player
 * tab. The player tab collects the view model's current track, playing, favourite, upcoming queue,
 * shuffle and repeat flows. It shows artwork, title, artist, a seek slider with elapsed and total
 * times, and the shared QueueControls. Every control only calls back into the view model; the one
 * piece of local state is a drag fraction that overrides playback progress on the slider until the
 * finger lifts, when it becomes a seek.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.BgDeep
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.CyanNeon
import com.evlerix.app.ui.theme.SurfaceElevated
import com.evlerix.app.ui.theme.TextPrimary

/**
 * The expanded player. Its tabs: the player itself, then LyricsScreen, EqualizerScreen and
 * QueueScreen, whose back returns to the player tab.
 */
@Composable
fun PlayerScreen(
    viewModel: MainViewModel,
    onClose: () -> Unit,
    initialTab: PlayerTab,
    onArtistClick: (String) -> Unit,
) {
    // Remembered with no key, so on its own a new initialTab from the caller would be ignored; the
    // effect below covers that case.
    var selectedTab by remember { mutableStateOf(initialTab) }
    // An entry point that asks for another tab while the player stays open switches to it.
    LaunchedEffect(initialTab) { selectedTab = initialTab }
    // One lambda handed as onBack to the lyrics, equalizer and queue screens, so each of them
    // returns here just by switching the tab.
    val toPlayer = { selectedTab = PlayerTab.PLAYER }

    Column(Modifier.fillMaxSize().background(BgDeep).statusBarsPadding()) {
        // The index comes from the enum ordinal, and the tabs are built from PlayerTab.entries in
        // that same order, so tab position and ordinal stay in step.
        TabRow(selectedTabIndex = selectedTab.ordinal, containerColor = BgDeep, contentColor = TextPrimary) {
            PlayerTab.entries.forEach { tab ->
                Tab(
                    selected = tab == selectedTab,
                    onClick = { selectedTab = tab },
                    text = { Text(tabTitle(tab), fontSize = 12.sp) },
                )
            }
        }
        // weight(1f) gives the tab body all the height left under the TabRow.
        Box(Modifier.weight(1f)) {
            // Adding a PlayerTab entry needs a branch here and a title in tabTitle.
            when (selectedTab) {
                PlayerTab.PLAYER -> PlayerTabContent(viewModel, onClose, onArtistClick)
                PlayerTab.LYRICS -> LyricsScreen(viewModel, onBack = toPlayer)
                PlayerTab.EQUALIZER -> EqualizerScreen(viewModel, onBack = toPlayer)
                PlayerTab.QUEUE -> QueueScreen(viewModel, onBack = toPlayer)
            }
        }
    }
}

/**
 * Spanish label for each tab; as an expression this when must cover every entry, so a new tab will
 * not compile until it gets one.
 */
private fun tabTitle(tab: PlayerTab): String = when (tab) {
    PlayerTab.PLAYER -> "Reproductor"
    PlayerTab.LYRICS -> "Letras"
    PlayerTab.EQUALIZER -> "Ecualizador"
    PlayerTab.QUEUE -> "Cola"
}

@Composable
private fun PlayerTabContent(viewModel: MainViewModel, onClose: () -> Unit, onArtistClick: (String) -> Unit) {
    val track by viewModel.currentTrack.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val isFavorite by viewModel.isFavorite.collectAsState()
    val upcoming by viewModel.upcomingQueue.collectAsState()
    val shuffleOn by viewModel.shuffle.collectAsState()
    val repeatMode by viewModel.repeatMode.collectAsState()
    // While dragging, the slider shows the finger's place; on release it seeks there.
    var dragFraction by remember { mutableStateOf<Float?>(null) }

    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Default.KeyboardArrowDown, "Cerrar", tint = TextPrimary) }
        }
        // Copied into a local because a delegated property can't be smart-cast; with no track only
        // the close button and a message are drawn, and the rest of the column is skipped.
        val t = track
        if (t == null) {
            Text("Nada en reproducción", color = BlueMuted, modifier = Modifier.padding(top = 48.dp))
            return@Column
        }
        // Square artwork cropped to fill, with SurfaceElevated behind it wherever the image draws
        // nothing.
        AsyncImage(
            model = t.artworkUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(20.dp)).background(SurfaceElevated),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(24.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(t.cleanTitle, color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Text(t.artist, color = BlueMuted, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable { onArtistClick(t.artist) })
            }
            // The heart icon follows the isFavorite flow, not a field of t, so it changes only
            // once the view model updates that flow.
            IconButton(onClick = { viewModel.toggleFavorite(t) }) {
                Icon(if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "Me gusta",
                    tint = if (isFavorite) CyanNeon else BlueMuted)
            }
        }
        // Total length in ms: the controller's duration when it is positive, otherwise the track's
        // stored durationMs, so a null controller or a duration of 0 falls back to t.durationMs.
        // It is read at each composition and used both for seeking and for the time labels.
        val duration = viewModel.playbackManager.controller?.duration?.takeIf { it > 0 } ?: t.durationMs
        // The slider works in 0..1; a release at 0.25 with a duration of 200000 seeks to 50000 ms,
        // and clearing dragFraction afterwards hands the thumb back to progressFraction.
        Slider(
            value = dragFraction ?: viewModel.progressFraction.floatValue,
            onValueChange = { dragFraction = it },
            onValueChangeFinished = {
                dragFraction?.let { viewModel.seekTo((it * duration).toLong()) }
                dragFraction = null
            },
            colors = SliderDefaults.colors(thumbColor = CyanNeon, activeTrackColor = CyanNeon),
        )
        Row(Modifier.fillMaxWidth()) {
            // Elapsed time comes from playback progress, not from dragFraction, so this label does
            // not follow the thumb during a drag; at 0.5 of 180000 ms it reads 1:30.
            Text(formatMs((viewModel.progressFraction.floatValue * duration).toLong()), color = BlueMuted, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text(formatMs(duration), color = BlueMuted, fontSize = 12.sp)
        }
        // Next is enabled only while the upcoming queue is non-empty.
        QueueControls(
            hasUpcoming = upcoming.isNotEmpty(),
            onPlayPause = { viewModel.togglePlayPause() },
            onPrevious = { viewModel.playPrevious() },
            onNext = { viewModel.playNext() },
            isPlaying = isPlaying,
            shuffleOn = shuffleOn,
            onShuffle = { viewModel.toggleShuffle() },
            repeatMode = repeatMode,
            onRepeat = { viewModel.cycleRepeat() },
        )
    }
}

/**
 * Whole minutes and zero-padded seconds, with no hour field: 125000 gives 2:05 and 3725000 gives
 * 62:05.
 */
private fun formatMs(ms: Long): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)
