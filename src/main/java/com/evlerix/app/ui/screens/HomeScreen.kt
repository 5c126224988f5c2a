/*
 * Renders the home feed as one vertical lazy list whose sections appear or disappear based on
 * state flows collected from the view model: user, history, recommendations, playlists, trending
 * and the current track. Sign-in runs through an activity-result launcher. The avatar and the
 * Google button share the same launch code, and the local flag isSigningInGoogle blocks a second
 * launch and shows a spinner until the result returns. A failed launch, or any error other than
 * the cancel status code, opens a manual account picker dialog instead. Profile, picker and
 * new-playlist dialogs are driven by remembered booleans and drawn after the list, so they overlay
 * it. The reusable cards at the end take plain values and a click callback and hold no state.
 */
package com.evlerix.app.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FiberNew
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evlerix.app.R
import com.evlerix.app.auth.GoogleAuthManager
import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.Playlist
import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.ArtworkImage
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.BluePrimary
import com.evlerix.app.ui.theme.CyanNeon
import com.evlerix.app.ui.theme.GlassBorder
import com.evlerix.app.ui.theme.GlassBorderCyan
import com.evlerix.app.ui.theme.NavyGradientBottom
import com.evlerix.app.ui.theme.NavyGradientMid
import com.evlerix.app.ui.theme.NavyGradientTop
import com.evlerix.app.ui.theme.SurfaceElevated
import com.evlerix.app.ui.theme.TextPrimary
import com.evlerix.app.ui.theme.TextSecondary
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

/**
 * Entry composable for the home tab. The navigation callbacks default to no-ops, so callers may
 * wire only the player route. Every play action calls viewModel.playTrack before
 * onNavigateToPlayer, so the player opens with the new track already requested.
 */
@Composable
fun HomeScreen(
    viewModel: MainViewModel,
    onPlayTrack: () -> Unit,
    onNavigateToFavorites: () -> Unit = {},
    onNavigateToArtist: (Artist) -> Unit = {},
    onNavigateToPlaylist: (Playlist) -> Unit = {}
) {
    // MainContent passes the routes under these names; the body and its sections use their own.
    val onNavigateToPlayer = onPlayTrack
    val onSelectPlaylist = onNavigateToPlaylist
    // Captured once and reused by the auth manager and by every Toast, including toasts shown
    // later from launcher and view-model callbacks.
    val context = LocalContext.current
    // Each collectAsState subscribes to a view-model flow. Any emission recomposes HomeScreen and
    // rebuilds the list items that read that value.
    // The sections below (quick access, mixes, recommendations, continue listening) take the State
    // holders themselves.
    val trendingState = viewModel.trendingTracks.collectAsState()
    val trending by trendingState
    val recommendationsState = viewModel.recommendations.collectAsState()
    val recommendations by recommendationsState
    val isLoadingRecsState = viewModel.isLoadingRecommendations.collectAsState()
    val historyState = viewModel.historyTracks.collectAsState()
    val history by historyState
    val playlistsState = viewModel.playlists.collectAsState()
    val playlists by playlistsState
    val hideRecommendations by viewModel.hideRecommendations.collectAsState()
    val currentTrackState = viewModel.currentTrack.collectAsState()
    val currentTrack by currentTrackState
    val isPlayingState = viewModel.isPlaying.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()

    // ── Google Sign-In ────────────────────────────────────────────────────────
    val googleAuthManager = remember {
        // remember with no keys keeps a single GoogleAuthManager across recompositions, so the
        // client built for launching and the manager that parses the result are the same instance.
        GoogleAuthManager(context, viewModel.repository.preferences)
    }
    // True from the moment a launch is attempted until the activity result arrives or the launch
    // throws. While it is true, avatar taps are ignored and the Google button is hidden.
    var isSigningInGoogle by remember { mutableStateOf(false) }
    // Controls GoogleAccountPickerDialog below. It is set whenever the Google flow fails for any
    // reason other than the cancel status code.
    var showGooglePicker by remember { mutableStateOf(false) }

    // The launcher must be registered during composition, not inside a click handler, so it is
    // created here and only launched later. Its callback clears isSigningInGoogle first, so the UI
    // recovers whatever the outcome.
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isSigningInGoogle = false
        // parseSignInResult yields a Result. On success the profile goes to loginWithProfile,
        // whose completion lambda shows the welcome toast. On failure the code branches on the
        // status code of the ApiException carried as the cause.
        googleAuthManager.parseSignInResult(result.data)
            .onSuccess { profile ->
                viewModel.loginWithProfile(profile) {
                    // Runs inside loginWithProfile's callback, so the toast appears only after the
                    // view model has handled the profile.
                    Toast.makeText(context, "¡Sesión iniciada como ${profile.displayName}!", Toast.LENGTH_SHORT).show()
                }
            }
            .onFailure { e ->
                if (e.cause is ApiException &&
                    (e.cause as ApiException).statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                ) {
                    // Usuario canceló
                    Toast.makeText(context, "Inicio de sesión cancelado", Toast.LENGTH_SHORT).show()
                } else {
                    // Error de Google real → mostrar picker manual como fallback
                    showGooglePicker = true
                }
            }
    }

    // Opened only by tapping the avatar while signed in, and guarded again by currentUser != null
    // when the dialog is drawn.
    var showProfileDialog by remember { mutableStateOf(false) }
    val showCreatePlaylistDialogState = remember { mutableStateOf(false) }
    var showCreatePlaylistDialog by showCreatePlaylistDialogState
    // Text typed in the new-playlist dialog. Cancelling or dismissing keeps it for the next
    // opening; it is cleared only after a successful create.
    var newPlaylistTitle by remember { mutableStateOf("") }

    // A single LazyColumn holds every section, and conditional blocks add or omit items, so an
    // empty data source produces neither its header nor its rows. The gradient background and
    // horizontal padding cover the whole scrollable area.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(NavyGradientTop, NavyGradientMid, NavyGradientBottom)))
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 24.dp)
    ) {
        // ── Top bar ───────────────────────────────────────────────────────
        item {
            Spacer(Modifier.height(10.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Saludo
                    Column(Modifier.padding(horizontal = 0.dp)) {
                        Text("¡Hola! 👋", style = MaterialTheme.typography.bodyMedium, color = BlueMuted)
                        Text(
                            text = if (currentUser != null) {
                                // Shows the first word of the display name, e.g. "first last"
                                // becomes "first". split always returns at least one element, so
                                // first() never throws; an empty name yields an empty string.
                                currentUser!!.displayName.split(" ").first()
                            } else "Vibra Conmigo",
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Black,
                            color = TextPrimary
                        )
                    }

                    // Avatar / botón de cuenta
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(
                                if (currentUser != null) {
                                    // A signed-in avatar gets the cyan-to-blue gradient. The
                                    // signed-out branch passes the same colour twice so both
                                    // branches still supply a Brush.
                                    Brush.linearGradient(listOf(CyanNeon, BluePrimary))
                                } else {
                                    Brush.linearGradient(listOf(SurfaceElevated, SurfaceElevated))
                                }
                            )
                            .border(1.dp, GlassBorder, CircleShape)
                            .clickable {
                                // Tap order matters. An existing session opens the profile, and a
                                // pending sign-in swallows the tap through the empty branch, so a
                                // double tap cannot start two sign-in activities. Only otherwise
                                // is a new launch attempted.
                                when {
                                    currentUser != null -> showProfileDialog = true
                                    isSigningInGoogle  -> { }
                                    else -> {
                                        // The flag is raised before launching so the spinner shows
                                        // at once. The catch resets it and falls back to the
                                        // picker if building the client or launching throws.
                                        isSigningInGoogle = true
                                        try {
                                            val client = googleAuthManager.getSignInClient()
                                            googleSignInLauncher.launch(client.signInIntent)
                                        } catch (e: Exception) {
                                            isSigningInGoogle = false
                                            showGooglePicker = true
                                        }
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Avatar content mirrors the click branches: the user image or initial, a
                        // spinner while signing in, and the generic account icon otherwise.
                        when {
                            currentUser != null -> {
                                val profile = currentUser!!
                                // An empty photoUrl falls back to the initials as text and no
                                // image is requested.
                                if (profile.photoUrl.isNotEmpty()) {
                                    AsyncImage(
                                        model = ImageRequest.Builder(LocalContext.current)
                                            .data(profile.photoUrl)
                                            .crossfade(true).build(),
                                        contentDescription = profile.displayName,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    Text(
                                        text = profile.initials,
                                        color = TextPrimary,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 17.sp
                                    )
                                }
                            }
                            isSigningInGoogle -> {
                                CircularProgressIndicator(
                                    color = BluePrimary,
                                    strokeWidth = 2.dp,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                            else -> {
                                // Signed-out, idle state; tapping here starts the launch path
                                // above.
                                Icon(
                                    Icons.Default.AccountCircle,
                                    contentDescription = "Mi cuenta",
                                    tint = TextSecondary,
                                    modifier = Modifier.size(24.dp)
                                )
                            }
                        }
                    }
                }

                // Botón "Iniciar sesión con Google" — visible solo si NO hay sesión
                if (currentUser == null && !isSigningInGoogle) {
                    // The button appears only when signed out and idle, so it vanishes while a
                    // launch is pending and after login. Its onClick repeats the avatar's launch
                    // path, including the picker fallback on any exception.
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = {
                            isSigningInGoogle = true
                            try {
                                val client = googleAuthManager.getSignInClient()
                                googleSignInLauncher.launch(client.signInIntent)
                            } catch (e: Exception) {
                                isSigningInGoogle = false
                                showGooglePicker = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFFFFFF)
                        ),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(
                            horizontal = 16.dp, vertical = 10.dp
                        )
                    ) {
                        Icon(
                            Icons.Default.AccountCircle,
                            contentDescription = null,
                            tint = Color(0xFF4285F4),
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Continuar con Google",
                            color = Color(0xFF3C3C3C),
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }

        // ── Meulify-style quick access ───────────────────────────────────
        item {
            Spacer(Modifier.height(4.dp))
            HomeQuickAccessCards(onNavigateToFavorites, historyState, trendingState, viewModel, context, onNavigateToPlayer,
                showCreatePlaylistDialogState, onSelectPlaylist, playlistsState)
        }

        // The mini player item exists only while a track is loaded; its expand action navigates to
        // the full player.
        if (currentTrack != null) {
            item {
                Spacer(Modifier.height(20.dp))
                ContinueListeningSection(onNavigateToPlayer, viewModel, context, currentTrackState, isPlayingState)
            }
        }

        // ── Hero: mix diario y descubrimiento ─────────────────────────────
        item {
            // Picks the hero track as the most listened (most entries in history) among the first
            // five history entries, with the first one winning ties. For example, counts [3, 9, 9] pick the
            // second entry. With empty history it falls back to a random recommendation, then a
            // random trending track, and otherwise shows nothing.
            val topTrack = history.take(5).maxByOrNull { t -> history.count { it.id == t.id } }
            val feedTrack = remember(topTrack, recommendations, trending) { when {
                topTrack != null -> topTrack
                // The random fallback is remembered, so it is re-chosen only when recommendations or
                // trending emit, not on every recomposition (its artwork loading recomposes it).
                recommendations.isNotEmpty() -> recommendations.random()
                trending.isNotEmpty() -> trending.random()
                else -> null
            } }
            if (feedTrack != null) {
                // Plays only the chosen track, with no queue passed, then opens the player.
                TikTokDailyMixCard(
                    track = feedTrack,
                    onClick = {
                        viewModel.playTrack(feedTrack)
                        onNavigateToPlayer()
                    }
                )
            }
        }

        // ── Mixes diarios ─────────────────────────────────────────────────
        item { HomeMixesItem(historyState, viewModel, context, onNavigateToPlayer, recommendationsState, trendingState)() }

        // History drives the ranked section. The empty-state hint appears only when there is
        // neither history nor a current track, so a user who is already playing sees no hint.
        if (history.isNotEmpty()) {
            item {
                Spacer(Modifier.height(24.dp))
                SectionHeader("Lo mas escuchado del momento", Icons.Default.FiberNew)
                Spacer(Modifier.height(10.dp))
            }
            // Shows up to six history tracks, keyed by id so rows keep their identity when the
            // list changes. The rank is the track's position in the full history plus one, so the
            // third item shows 3. Playback queues the whole history, not just the six rows shown.
            items(history.take(6), key = { it.id }) { track ->
                TikTokTrendingTrackRow(
                    rank = history.indexOf(track) + 1,
                    track = track,
                    isCurrentTrack = currentTrack?.id == track.id,
                    onClick = {
                        viewModel.playTrack(track, history)
                        onNavigateToPlayer()
                    }
                )
                Spacer(Modifier.height(8.dp))
            }
        } else if (currentTrack == null) {
            // Estado vacío: sin historial ni reproducción en curso
            item {
                Spacer(Modifier.height(24.dp))
                Text(
                    "Escucha tu primera canción para empezar",
                    color = BlueMuted,
                    fontSize = 13.sp
                )
            }
        }

        // ── Recomendaciones AI ────────────────────────────────────────────
        if (!hideRecommendations) {
            // Shown unless the hideRecommendations preference is set; the section itself offers
            // refresh and hide.
            HomeRecommendationsSection(viewModel, onNavigateToPlayer, historyState, isLoadingRecsState, recommendationsState, trendingState)
        }

        // ── Listas rápidas ────────────────────────────────────────────────
        if (playlists.isNotEmpty()) {
            // Playlists render in a nested horizontal LazyRow inside one list item, capped at
            // eight and keyed by id. Selecting one defers entirely to the caller's
            // onSelectPlaylist.
            item {
                Spacer(Modifier.height(18.dp))
                SectionHeader("Tus listas", Icons.Default.QueueMusic)
                Spacer(Modifier.height(10.dp))
                LazyRow(
                    contentPadding = PaddingValues(end = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(playlists.take(8), key = { it.id }) { playlist ->
                        TikTokPlaylistQuickCard(
                            playlist = playlist,
                            onClick = { onSelectPlaylist(playlist) }
                        )
                    }
                }
            }
        }

        // Shows at most twelve trending cards without explicit keys, so items are identified by
        // position. Playing any card queues the entire trending list, not only the twelve shown.
        if (trending.isNotEmpty()) {
            item {
                Spacer(Modifier.height(24.dp))
                SectionHeader("Viral y tendencias", Icons.Default.Whatshot)
                Spacer(Modifier.height(10.dp))
            }
            items(trending.take(12)) { track ->
                TikTokViralTrackCard(
                    track = track,
                    onClick = {
                        viewModel.playTrack(track, trending)
                        onNavigateToPlayer()
                    }
                )
            }
        }
    }

    // ── Diálogo de perfil (cuenta iniciada) ─────────────────────────────────
    if (showProfileDialog && currentUser != null) {
        // currentUser!! is covered by the enclosing null check, which reads the same value in this
        // composition.
        AccountProfileDialog(
            user = currentUser!!,
            viewModel = viewModel,
            onDismiss = { showProfileDialog = false }
        )
    }

    // ── Diálogo de Google Account Picker (último recurso) ─────────────────────
    if (showGooglePicker) {
        // This remember sits inside the if block, so the manager is forgotten when the picker
        // leaves composition and rebuilt the next time it opens.
        val googleManager = remember {
            GoogleAuthManager(context, viewModel.repository.preferences)
        }
        // Choosing an account logs in through the same loginWithProfile path. The picker closes
        // only in the login callback, while onDismiss closes it at once.
        GoogleAccountPickerDialog(
            authManager = googleManager,
            onAccountSelected = { profile ->
                viewModel.loginWithProfile(profile) {
                    Toast.makeText(context, "¡Sesión iniciada como ${profile.displayName}!", Toast.LENGTH_SHORT).show()
                    showGooglePicker = false
                }
            },
            onDismiss = { showGooglePicker = false }
        )
    }

    if (showCreatePlaylistDialog) {
        // Tapping outside or pressing Cancel hides the dialog but keeps the typed text in
        // newPlaylistTitle.
        AlertDialog(
            onDismissRequest = { showCreatePlaylistDialog = false },
            containerColor = SurfaceElevated,
            shape = RoundedCornerShape(18.dp),
            confirmButton = {
                Button(
                    onClick = {
                        val name = newPlaylistTitle.trim()
                        if (name.isNotEmpty()) {
                            // Reached only for a non-empty trimmed name, so blank or
                            // whitespace-only input does nothing and the dialog stays open. For
                            // example, "  Road trip  " creates "Road trip". After creating, the
                            // field is cleared and the dialog closes.
                            viewModel.createPlaylist(name)
                            Toast.makeText(context, "Playlist \"$name\" creada", Toast.LENGTH_SHORT).show()
                            newPlaylistTitle = ""
                            showCreatePlaylistDialog = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8))
                ) { Text("Crear", fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showCreatePlaylistDialog = false }) {
                    Text("Cancelar", color = TextSecondary)
                }
            },
            title = {
                Text("Nueva playlist", color = TextPrimary, fontWeight = FontWeight.ExtraBold)
            },
            text = {
                Column {
                    Text(
                        "Asigna un nombre a tu nueva playlist:",
                        color = BlueMuted,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    // Each keystroke writes newPlaylistTitle, which recomposes the dialog.
                    // singleLine keeps the name to one line.
                    OutlinedTextField(
                        value = newPlaylistTitle,
                        onValueChange = { newPlaylistTitle = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Ej. Mezclas del verano") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            focusedBorderColor = Color(0xFF38BDF8),
                            unfocusedBorderColor = GlassBorder
                        )
                    )
                }
            }
        )
    }
}

/**
 * A fixed 54dp tile: a square gradient icon block at the left edge, then the title filling the
 * rest. The caller's modifier starts the chain, so a weight from the parent Row applies before
 * height and clip.
 */
@Composable
fun MeulifyQuickAccessCard(
    title: String,
    icon: ImageVector,
    gradient: List<Color>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // clip comes before clickable so the ripple follows the rounded corners. Surface's own shape
    // uses the same 8dp radius so border and clip line up.
    Surface(
        modifier = modifier
            .height(54.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = Color(0x331E293B),
        border = BorderStroke(1.dp, GlassBorder)
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon block is as tall as the card, so it forms a square along the left edge.
            // Brush.linearGradient needs at least two colours, so gradient must supply two or
            // more.
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .background(Brush.linearGradient(gradient)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    tint = Color.White,
                    modifier = Modifier.size(24.dp)
                )
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the title whatever width remains after the icon block and spacer.
            // It wraps to two lines and then ellipsizes.
            Text(
                text = title,
                color = TextPrimary,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp)
            )
        }
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// Composables reutilizables
// ──────────────────────────────────────────────────────────────────────────────

/** Tarjeta grande tipo "Daily Mix" con gradiente. */
@Composable
fun DailyMixCard(
    title: String,
    subtitle: String,
    gradient: List<Color>,
    icon: ImageVector,
    coverUrl: String = "",
    onClick: () -> Unit
) {
    // Builds a 150dp square tile with the gradient underneath. When coverUrl is non-empty, the
    // cover is drawn over the gradient at 55% opacity so the gradient tints through. The badge,
    // centre icon and play circle sit on a padded overlay layer, and the whole column, title and
    // subtitle included, sends clicks to onClick.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .width(150.dp)
            .padding(horizontal = 2.dp)
            .clickable { onClick() }
    ) {
        Box(
            Modifier
                .size(150.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Brush.linearGradient(gradient))
                .border(1.dp, GlassBorderCyan, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // An empty coverUrl, the default, skips the image request and leaves only the
            // gradient.
            if (coverUrl.isNotEmpty()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(coverUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(0.55f)
                )
            }

            // The overlay is inset by 12dp, so the badge, icon and play circle align to corners or
            // centre inside that margin, not against the border.
            Box(
                modifier = Modifier.fillMaxSize().padding(12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0x44000000),
                    border = BorderStroke(0.5.dp, Color(0x44FFFFFF)),
                    modifier = Modifier.align(Alignment.TopStart)
                ) {
                    // The badge text is fixed and does not depend on any parameter.
                    Text(
                        "2 fr demo view",
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }

                // The icon is decorative with no description; the play circle carries the
                // accessible label.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = Color.White.copy(alpha = 0.85f),
                    modifier = Modifier
                        .size(42.dp)
                        .align(Alignment.Center)
                )

                // The play circle has no click handler of its own, so a tap on it reaches the
                // column's clickable and calls the same onClick.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Color(0xCC05101E))
                        .border(1.dp, Color(0x66FFFFFF), CircleShape)
                        .align(Alignment.BottomEnd),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.PlayArrow,
                        contentDescription = "Reproducir mix",
                        tint = Color.White,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // Within the 150dp width, the title is cut to one line and the subtitle to two, both
        // ending in an ellipsis.
        Text(
            title,
            color = TextPrimary,
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            subtitle,
            textAlign = TextAlign.Start,
            lineHeight = 14.sp,
            style = MaterialTheme.typography.bodySmall.copy(
                color = BlueMuted,
                fontSize = 11.sp
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Tarjeta de recomendación: imagen arriba + nombre. */
@Composable
fun RecommendCard(track: Track, onClick: () -> Unit) {
    // A 135dp column with a square cover above the title and artist. The outer column is clipped
    // before clickable, so the ripple follows the 14dp corners.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .width(135.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable { onClick() }
    ) {
        // Portada cuadrada
        Box(
            Modifier
                .size(135.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF0F2238))
                .border(1.dp, Color(0x224FACFE), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) {
            // An empty artworkUrl shows a music-note placeholder and no image request is made.
            if (track.artworkUrl.isNotEmpty()) {
                AsyncImage(
                    model = ImageRequest.Builder(context).data(track.artworkUrl).crossfade(true).build(),
                    contentDescription = track.title,
                    contentScale = ContentScale.Crop,
                    error = painterResource(R.drawable.artwork_placeholder),
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Icon(Icons.Default.MusicNote, null, Modifier.size(44.dp), tint = CyanNeon)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Title and artist are each limited to one ellipsized line, so every card keeps the same
        // height whatever the text length.
        Text(track.title, color = TextPrimary,
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(track.artist,
            style = MaterialTheme.typography.bodySmall.copy(color = BlueMuted, fontSize = 11.sp),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Section title with its icon. */
@Composable
fun SectionHeader(title: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = CyanNeon, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(title, color = TextPrimary, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
    }
}

/** Large artwork card for the hero track; a tap plays it. */
@Composable
fun TikTokDailyMixCard(track: Track, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp)
            .height(180.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(SurfaceElevated)
            .clickable { onClick() },
        contentAlignment = Alignment.BottomStart
    ) {
        ArtworkImage(track.artworkUrl, track.title, Modifier.fillMaxSize().alpha(0.6f))
        Column(Modifier.padding(16.dp)) {
            Text("Tu mix del día", color = BlueMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(track.cleanTitle, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = TextPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(
            Icons.Default.PlayArrow, contentDescription = "Reproducir", tint = Color.White,
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).size(36.dp)
        )
    }
}

/** Ranked track row; the current track is highlighted. */
@Composable
fun TikTokTrendingTrackRow(rank: Int, track: Track, isCurrentTrack: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrentTrack) SurfaceElevated else Color.Transparent)
            .clickable { onClick() }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$rank", color = if (isCurrentTrack) CyanNeon else BlueMuted, fontWeight = FontWeight.Black,
            fontSize = 16.sp, modifier = Modifier.width(28.dp))
        ArtworkImage(track.artworkUrl, null, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(track.cleanTitle, color = TextPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = BlueMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Playlist tile for the horizontal "Tus listas" row. */
@Composable
fun TikTokPlaylistQuickCard(playlist: Playlist, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(120.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable { onClick() }
    ) {
        Box(
            Modifier.size(120.dp).clip(RoundedCornerShape(14.dp)).background(SurfaceElevated),
            contentAlignment = Alignment.Center
        ) {
            if (playlist.coverUrl.isNotEmpty()) {
                AsyncImage(
                    model = playlist.coverUrl,
                    contentDescription = playlist.title,
                    contentScale = ContentScale.Crop,
                    error = painterResource(R.drawable.artwork_placeholder),
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Icon(Icons.Default.QueueMusic, null, Modifier.size(44.dp), tint = CyanNeon)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(playlist.title, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("Playlist", color = BlueMuted, fontSize = 11.sp)
    }
}

/** Trending track card: artwork, title and artist, with a play mark. */
@Composable
fun TikTokViralTrackCard(track: Track, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x331E293B))
            .clickable { onClick() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ArtworkImage(track.artworkUrl, null, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(track.cleanTitle, color = TextPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = BlueMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Icons.Default.PlayArrow, contentDescription = "Reproducir", tint = CyanNeon)
    }
}
