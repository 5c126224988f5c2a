/*
 * Shows the device's local audio tracks and gates scanning behind the media-read permission. One
 * MutableState for the permission flag is shared by the screen, the launcher callback,
 * requestAndScan and the empty-state content, so any of them can flip it and recompose the screen.
 * Scans go through viewModel.scanLocalTracks at one of three points: on entry when the permission
 * is granted and the list is empty, after the launcher reports a grant, or from the refresh button
 * once the permission is held. The list flows from viewModel.localTracks into the header and the
 * rows, whose buttons hand a queue to the view model and then call the navigation callback.
 */
package com.evlerix.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.components.TrackItem
import com.evlerix.app.ui.theme.AccentOrange
import com.evlerix.app.ui.theme.BgDeep
import com.evlerix.app.ui.theme.CyanNeon
import com.evlerix.app.ui.theme.TextSecondary

@Composable
fun LocalTracksScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onPlayTrack: () -> Unit
) {
    // One callback serves the header buttons and every row, so starting playback from any of them
    // leads to the same place.
    val onNavigateToPlayer = onPlayTrack
    val context = LocalContext.current
    // The State object is kept as well as the delegated list so the rows can read the list through
    // it.
    val localTracksState = viewModel.localTracks.collectAsState()
    val localTracks by localTracksState
    val currentTrack by viewModel.currentTrack.collectAsState()

    // Required permission depends on the Android version
    val permissionToRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

    // remember runs the check only on first composition; later changes come from the launcher
    // result, the LaunchedEffect or requestAndScan writing to this state.
    val hasPermissionState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                permissionToRequest
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    var hasPermission by hasPermissionState

    // A denial sets the flag to false and starts no scan; a grant sets it to true and scans at
    // once.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            hasPermission = isGranted
            if (isGranted) {
                viewModel.scanLocalTracks()
            }
        }
    )

    // Scan on screen startup if the permission is already granted and nothing is loaded yet
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the screen enters composition and checks the live
        // permission instead of the remembered flag. The empty-list test keeps an already loaded
        // list from being scanned again when the user comes back to the screen.
        if (ContextCompat.checkSelfPermission(
                context,
                permissionToRequest
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            hasPermission = true
            if (localTracks.isEmpty()) {
                viewModel.scanLocalTracks()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDeep)
    ) {
        EvlerixTopBar(
            title = "Música Local",
            onBack = onNavigateBack,
            actions = {
                IconButton(onClick = { requestAndScan(context, permissionToRequest, viewModel, launcher, hasPermissionState) }) {
                    Icon(
                        Icons.Default.Refresh,
                        contentDescription = "Escanear",
                        tint = AccentOrange
                    )
                }
            }
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp)
        ) {
            // The header is always the first item, so an empty list still shows a count of 0.
            item {
                LocalTracksHeader(
                    viewModel = viewModel,
                    localTracks = localTracks,
                    onNavigateToPlayer = onNavigateToPlayer
                )
            }

            // An empty list gets one empty-state item instead of rows, built with the same
            // context, permission, launcher and shared flag that the refresh button uses.
            if (localTracks.isEmpty()) {
                item {
                    with(LocalTracksEmptyStateContent(context, permissionToRequest, viewModel, launcher, hasPermissionState)) { Content() }
                }
            } else {
                // Rows are keyed by position only, and each row reads its track from the shared
                // State by that index.
                items(localTracks.size) { index ->
                    LocalTrackItem(
                        localTracks = localTracksState,
                        index = index,
                        viewModel = viewModel,
                        onNavigateToPlayer = onNavigateToPlayer,
                        currentTrack = currentTrack
                    )
                }
            }
        }
    }
}

// Scans right away when the permission is already granted, otherwise asks for it
internal fun requestAndScan(
    context: Context,
    permissionToRequest: String,
    viewModel: MainViewModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    hasPermission: MutableState<Boolean>
) {
    // The live permission is checked instead of the flag, so a permission granted outside the app
    // is picked up here. On the denied path the scan happens only in the launcher callback, after
    // a grant.
    if (ContextCompat.checkSelfPermission(
            context,
            permissionToRequest
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        hasPermission.value = true
        viewModel.scanLocalTracks()
    } else {
        launcher.launch(permissionToRequest)
    }
}

/** Count of the device's tracks, with play and shuffle buttons while there are any. */
@Composable
private fun LocalTracksHeader(viewModel: MainViewModel, localTracks: List<Track>, onNavigateToPlayer: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text("${localTracks.size} canciones en el dispositivo", color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
        if (localTracks.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Play sends the list in its current order, starting at index 0; Aleatorio sends a
                // shuffled copy, also from index 0, so the first shuffled track plays first. Both
                // navigate only after the queue is handed over.
                Button(
                    onClick = { viewModel.playQueue(localTracks, 0); onNavigateToPlayer() },
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanNeon)
                ) { Text("Reproducir") }
                OutlinedButton(
                    onClick = { viewModel.playQueue(localTracks.shuffled(), 0); onNavigateToPlayer() },
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = CyanNeon)
                ) { Text("Aleatorio") }
            }
        }
    }
}

/** The row of the local track at [index]; a tap plays it with all local tracks as the queue. */
@Composable
private fun LocalTrackItem(
    localTracks: State<List<Track>>,
    index: Int,
    viewModel: MainViewModel,
    onNavigateToPlayer: () -> Unit,
    currentTrack: Track?
) {
    // The index comes from items(localTracks.size) in the same composition pass, so it is within
    // the list that was read there.
    val track = localTracks.value[index]
    // Each row collects the favorites itself, so a favorite change updates the heart on every row.
    val favorites by viewModel.favoriteTracks.collectAsState()
    TrackItem(
        track = track,
        isCurrentTrack = currentTrack?.id == track.id,
        isFavorite = favorites.any { it.id == track.id },
        onPlay = PlayTrackAndNavigate(viewModel, track, onNavigateToPlayer, localTracks),
        onToggleFavorite = ToggleFavoriteAction(viewModel, track),
        onAddToQueue = AddToQueueAction(viewModel, track)
    )
}

/** Label of the empty-state button: scan again once allowed, else ask for the permission. */
@Composable
internal fun ButtonLabel(hasPermission: MutableState<Boolean>) {
    // The label follows the shared flag, so it changes to "Escanear de nuevo" as soon as any path
    // records a grant.
    Text(if (hasPermission.value) "Escanear de nuevo" else "Conceder permiso", fontWeight = FontWeight.Bold)
}
