package com.evlerix.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.theme.AccentOrange
import com.evlerix.app.ui.theme.BgDeep

@Composable
fun LocalTracksScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onNavigateToPlayer: () -> Unit
) {
    val context = LocalContext.current
    val localTracks by viewModel.localTracks.collectAsState()
    val currentTrack by viewModel.currentTrack.collectAsState()

    // Required permission depends on the Android version
    val permissionToRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

    // Computed once when the screen first composes and not re-read on recomposition; only the
    // launcher result, requestAndScan and the startup effect update it afterwards.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                permissionToRequest
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            hasPermission = isGranted
            if (isGranted) {
                viewModel.scanLocalTracks()
            }
        }
    )

    // Scans right away when the permission is already granted, otherwise asks for it
    fun requestAndScan() {
        // Checks the live permission state rather than hasPermission, which can be stale if access
        // was changed while the screen stayed open.
        if (ContextCompat.checkSelfPermission(
                context,
                permissionToRequest
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            hasPermission = true
            viewModel.scanLocalTracks()
        } else {
            // The result arrives later in onResult, which does the scan, so nothing is scanned
            // here.
            launcher.launch(permissionToRequest)
        }
    }

    // Scan on screen startup if the permission is already granted and nothing is loaded yet
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs each time the screen enters composition, not on every
        // recomposition.
        if (ContextCompat.checkSelfPermission(
                context,
                permissionToRequest
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            hasPermission = true
            // Skips the scan when the view model already holds tracks, e.g. on returning to this
            // screen; the refresh button always rescans.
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
            onBack = onBack,
            actions = {
                IconButton(onClick = { requestAndScan() }) {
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
            // The header is always the first item, whether or not any tracks are loaded.
            item {
                LocalTracksHeader(
                    viewModel = viewModel,
                    localTracks = localTracks,
                    onNavigateToPlayer = onNavigateToPlayer
                )
            }

            if (localTracks.isEmpty()) {
                item {
                    EmptyLocalTracks(
                        hasPermission = hasPermission,
                        onRequestAndScan = { requestAndScan() }
                    )
                }
            } else {
                // Rows are identified by position only, so after a rescan they are matched to
                // tracks by index.
                items(localTracks.size) { index ->
                    LocalTrackItem(
                        localTracks = localTracks,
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
