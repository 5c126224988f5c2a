/*
 * Renders the settings screen as a gradient column with a drag handle, a header and a LazyColumn
 * of card sections, followed by dialogs outside the list that show whenever their remembered flags
 * are true. Data comes from MainViewModel flows collected as Compose state, and actions go back
 * through view-model calls whose completion callbacks raise toasts. Google sign-in first tries the
 * activity-result launcher and falls back to an in-app account picker when launching throws or the
 * result is a non-cancel failure. The URL-edit and JSON-import flags are shared as MutableState
 * objects with AdvancedSettingsItem, so either section can open the same dialogs.
 * SettingsSectionContainer, SettingsRowItem and SettingsSwitchRowItem give each section the same
 * card and row layout.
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.auth.GoogleAuthManager
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.*
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.launch

// ══════════════════════════════════════════════════════════════════════════
// PANTALLA DE CONFIGURACIÓN (Liquid Glass & Azul Marino Profundo)
// ══════════════════════════════════════════════════════════════════════════

@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToSources: () -> Unit = {}
) {
    // Captured once per composition and used later inside click handlers and callbacks for toasts
    // and for building GoogleAuthManager instances.
    val context              = LocalContext.current
    // Used only by the device-details row, which copies its text to the system clipboard.
    val clipboardManager     = LocalClipboardManager.current
    // Tied to this composable's lifetime. It runs the JSON import and is handed to
    // AdvancedSettingsItem, so coroutines started here are cancelled when the screen leaves
    // composition.
    val coroutineScope       = rememberCoroutineScope()

    // The State object is kept as well as its delegated value, because AdvancedSettingsItem takes
    // the State itself and reads the current URL on its own recompositions.
    val savedUrlState       = viewModel.backendUrl.collectAsState()
    val savedUrl            by savedUrlState
    // Read only as the starting value of the auto-mix switch.
    val crossfadeSec        by viewModel.crossfadeSeconds.collectAsState()
    // Null means signed out. The profile section switches between the connect row and the profile
    // card on this value.
    val currentUser         by viewModel.currentUser.collectAsState()
    // A value of zero or below is shown as "Nunca" by the formatter in the profile card.
    val lastSyncTimestamp   by viewModel.lastSyncTime.collectAsState()
    // While true, the profile card replaces its two sync buttons with a progress row.
    val isSyncing           by viewModel.isSyncing.collectAsState()
    val favoriteTracks      by viewModel.favoriteTracks.collectAsState()
    // Only the size of this list and of favoriteTracks is used, for the counters under the
    // profile.
    val playlists           by viewModel.playlists.collectAsState()

    // Plain remember, so the device-details row collapses again whenever this screen is recreated.
    var isDeviceDetailsExpanded by remember { mutableStateOf(false) }
    // Held as MutableState objects too: the advanced section (AdvancedSettingsItem) opens the same
    // dialogs through them.
    val isEditingUrlState   = remember { mutableStateOf(false) }
    // True opens the server URL dialog. It is cleared by the save, cancel, autonomous-mode and
    // dismiss paths of that dialog.
    var isEditingUrl        by isEditingUrlState
    val urlTextState        = remember { mutableStateOf("") }
    // Draft text for the URL field. It is seeded from savedUrl when the dialog is opened from the
    // advanced section, so editing starts from the stored value.
    var urlText             by urlTextState
    val showJsonImportState = remember { mutableStateOf(false) }
    var showJsonImport      by showJsonImportState
    // Kept as a bare MutableState and never read in this function. It is passed straight to
    // AdvancedSettingsItem, which owns the expand and collapse toggle.
    val showAdvancedDetails = remember { mutableStateOf(false) }
    var showCacheDialog     by remember { mutableStateOf(false) }
    var showAppInfoDialog   by remember { mutableStateOf(false) }

    // Set by the two sign-in fallback paths. While true, the account picker dialog at the bottom
    // of the function is composed.
    var showAccountSelector by remember { mutableStateOf(false) }

    // Kept between openings of the import dialog. It is cleared only after a successful import, so
    // a rejected paste is still there to edit.
    var importJsonText      by remember { mutableStateOf("") }

    // Gestor de identidad Google
    val googleAuthManager = remember { GoogleAuthManager(context, viewModel.repository.preferences) }

    // Guards the sign-in row against a second tap while the Google window is opening, and switches
    // its labels to the waiting text. The launcher callback resets it first thing, whatever the
    // outcome.
    var isGoogleLoggingIn by remember { mutableStateOf(false) }

    // Sign-in result handler. A successful profile is passed to loginWithProfile, which confirms
    // with a toast. A cancelled result only shows a toast. Any other failure opens the in-app
    // account picker as a fallback.
    val googleLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        isGoogleLoggingIn = false
        // parseSignInResult returns a Result. The cancellation check reads the ApiException
        // wrapped as its cause, not the failure itself.
        googleAuthManager.parseSignInResult(activityResult.data).fold(
            onSuccess = { profile ->
                viewModel.loginWithProfile(profile) {
                    // Shown from the loginWithProfile completion callback, so it appears only
                    // after the view model has taken the profile.
                    Toast.makeText(context, "¡Sesión iniciada como ${profile.displayName}!", Toast.LENGTH_SHORT).show()
                }
            },
            onFailure = { err ->
                val cause = err.cause
                // 12501: el usuario cerró la ventana de Google
                if (cause is ApiException && cause.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    // No fallback on cancel: the user closed the window on purpose, so the picker
                    // is not forced on them.
                    Toast.makeText(context, "Inicio de sesión cancelado", Toast.LENGTH_SHORT).show()
                } else {
                    // Every other failure, including one whose cause is not an ApiException, falls
                    // back to the account picker dialog.
                    showAccountSelector = true
                }
            }
        )
    }

    // Estado local de los interruptores
    var isAutoMixEnabled by remember { mutableStateOf(crossfadeSec > 0) }
    // Starts switched on each time this screen is composed. The toggle changes only this
    // remembered value.
    var isWifiOnlyDownload by remember { mutableStateOf(true) }

    // navigationBarsPadding keeps the list and dialogs' anchor above the system navigation bar,
    // and the vertical gradient fills the whole screen behind the translucent cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        navyGradientTop,
                        navyGradientMid,
                        navyGradientBottom
                    )
                )
            )
            .navigationBarsPadding()
    ) {
        // ── UI Handle de gesto ───────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp, bottom = 4.dp)
                .width(38.dp)
                .height(4.5.dp)
                .clip(CircleShape)
                .background(Color(0x4DFFFFFF))
                .clickable { onNavigateBack() }
        )

        // ── Cabecera Premium ─────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The header title is paired with a "Hecho" action. SpaceBetween pushes the action to
            // the far right.
            Text(
                text     = "Configuración",
                style    = MaterialTheme.typography.headlineMedium.copy(
                    color     = textPrimary,
                    fontSize  = 26.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            // Closes the screen through the same onNavigateBack callback as the drag handle above.
            // It is clipped before clickable so the ripple follows the rounded corners.
            Text(
                text = "Hecho",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onNavigateBack() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodyLarge.copy(color = Color.White, fontWeight = FontWeight.Bold)
            )
        }

        // Each section is a single item. The 80dp bottom content padding lets the last card scroll
        // clear of the screen edge, and spacedBy puts 16dp between cards.
        LazyColumn(
            modifier            = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding      = PaddingValues(top = 6.dp, bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // ── SECCIÓN: PERFIL DE USUARIO ──────────────────────────────────────
            item {
                // When signed out, shows one connect row. When signed in, shows the profile card
                // with plan badge, logout, sync counters and sync actions.
                SettingsSectionContainer("PERFIL DE USUARIO") {
                    if (currentUser == null) {
                        // Title and value switch to the waiting labels while isGoogleLoggingIn is
                        // true. The onClick body ignores taps until the launcher callback or the
                        // failure path resets the flag.
                        SettingsRowItem(
                            icon    = Icons.Default.AccountCircle,
                            title   = if (isGoogleLoggingIn) "Abriendo ventana de Google..." else "Acceder con Google Account",
                            value   = if (isGoogleLoggingIn) "..." else "Conectar",
                            onClick = {
                                if (!isGoogleLoggingIn) {
                                    // Set before launching so a quick second tap during the launch
                                    // is ignored.
                                    isGoogleLoggingIn = true

                                    // Intent de inicio de sesión de Google
                                    var openedIntentSuccessfully = false
                                    // Both building the intent and launching it sit inside the
                                    // try, so an exception from either path lands in the same
                                    // fallback.
                                    try {
                                        googleLauncher.launch(googleAuthManager.getSignInIntent())
                                        openedIntentSuccessfully = true
                                    } catch (e: Exception) {
                                        openedIntentSuccessfully = false
                                    }

                                    // Failure to launch never leaves the row stuck on the waiting
                                    // label: the flag is cleared and the account picker opens
                                    // instead.
                                    if (!openedIntentSuccessfully) {
                                        // Si no se pudo abrir, mostrar el selector de cuentas
                                        isGoogleLoggingIn = false
                                        showAccountSelector = true
                                    }
                                }
                            }
                        )
                    } else {
                        // Delegated properties cannot be smart-cast, so the null check above does
                        // not carry into this branch, and each read of currentUser asserts
                        // non-null again.
                        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                            // Información de Usuario
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Surface(
                                    shape = CircleShape,
                                    color = Color.White,
                                    modifier = Modifier.size(40.dp)
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        // Avatar initial: take(1) of an empty name gives an empty
                                        // string rather than throwing, and "ana" becomes "A".
                                        Text(
                                            text = currentUser!!.displayName.take(1).uppercase(),
                                            color = glassBg,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 15.sp
                                        )
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = currentUser!!.displayName,
                                        color = Color.White,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // Falls back to the userName extension when the email is
                                    // empty. For example, an empty email with displayName "Ana"
                                    // shows "@Ana".
                                    Text(
                                        text = currentUser!!.email.ifEmpty { "@${currentUser!!.userName}" },
                                        color = blueMuted,
                                        fontSize = 11.sp
                                    )
                                }
                                // Maps plan codes 1 to 3 to their labels. Every other value,
                                // including 0 and negative numbers, shows "GRATIS".
                                val subLabel = when (currentUser!!.subscriptionType) {
                                    1 -> "BÁSICO"
                                    2 -> "PREMIUM"
                                    3 -> "ULTIMATE"
                                    else -> "GRATIS"
                                }
                                // Any code above zero switches the badge to the gold fill, border
                                // and text. Otherwise it uses the plain glass colours.
                                Surface(
                                    color = if (currentUser!!.subscriptionType > 0) Color(0x33FBBF24) else Color(0x1AFFFFFF),
                                    shape = RoundedCornerShape(4.dp),
                                    border = BorderStroke(1.dp, if (currentUser!!.subscriptionType > 0) Color(0x66FBBF24) else glassBorder)
                                ) {
                                    Text(
                                        text = subLabel,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                        color = if (currentUser!!.subscriptionType > 0) Color(0xFFFBBF24) else blueMuted,
                                        fontSize = 8.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                                Spacer(Modifier.width(6.dp))
                                // Logout button. The toast fires from the logout completion
                                // callback; the card itself changes when currentUser turns null
                                // and the section recomposes.
                                Box(
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(glassSurface)
                                        .clickable { viewModel.logout {
                                            Toast.makeText(context, "Sesión cerrada de EvleRix", Toast.LENGTH_SHORT).show()
                                        } }
                                        .padding(horizontal = 10.dp, vertical = 4.dp)
                                ) {
                                    Text("Salir", color = Color(0xFFF87171), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            
                            // Metadatos sincronizados
                            Spacer(Modifier.height(10.dp))
                            // Thin divider between the identity row and the synced-data summary
                            // below it.
                            Divider(color = glassBorder, thickness = 0.5.dp)
                            Spacer(Modifier.height(8.dp))
                            
                            // Counts come straight from the collected lists, so they update as
                            // soon as a sync changes either flow.
                            val favCount = favoriteTracks.size
                            val plCount = playlists.size
                            
                            // Keyed on the timestamp, so the formatter runs only when it changes.
                            // It shows only hours, minutes and seconds in the device's default
                            // time zone, with no date.
                            val formatLastSync = remember(lastSyncTimestamp) {
                                if (lastSyncTimestamp <= 0L) "Nunca"
                                else {
                                    // A SimpleDateFormat is created inside the remember block
                                    // rather than shared, so each format call has its own
                                    // instance.
                                    val df = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.forLanguageTag("es-ES"))
                                    df.format(java.util.Date(lastSyncTimestamp))
                                }
                            }
                            
                            // Counters on the left and the last sync time on the right, held apart
                            // by SpaceBetween.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.CloudDone, contentDescription = null, tint = Color(0xFF34D399), modifier = Modifier.size(13.dp))
                                    Spacer(Modifier.width(5.dp))
                                    Text(
                                        text = "Listas: $plCount  •  Favoritos: $favCount",
                                        color = blueMuted,
                                        fontSize = 9.5.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                                Text(
                                    text = "Sync: $formatLastSync",
                                    color = Color(0xFF34D399),
                                    fontSize = 9.5.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            Spacer(Modifier.height(10.dp))
                            // While a sync runs, the buttons are removed, so this card cannot
                            // start a second sync until isSyncing returns to false.
                            if (isSyncing) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().height(32.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Center
                                ) {
                                    CircularProgressIndicator(
                                        color = Color(0xFF34D399),
                                        modifier = Modifier.size(14.dp),
                                        strokeWidth = 1.5.dp
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Text("Sincronizando en la nube...", color = Color(0xFF34D399), fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                                }
                            } else {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // The false argument selects the direction this card labels as
                                    // a local sync to the cloud. Only success produces a toast;
                                    // the message argument of the callback is ignored.
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(Color.White)
                                            .clickable { viewModel.triggerDatabaseSync(false) { succ, _ ->
                                                if (succ) Toast.makeText(context, "Sincronizado con la nube", Toast.LENGTH_SHORT).show()
                                            } }
                                            .padding(vertical = 8.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text("Sync Local ⬉", color = glassBg, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                    }
                                    // The true argument selects the direction this card labels as
                                    // a cloud restore. As with the other button, only a successful
                                    // result is announced.
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(glassSurface)
                                            .clickable { viewModel.triggerDatabaseSync(true) { succ, _ ->
                                                if (succ) Toast.makeText(context, "Restaurado desde la nube", Toast.LENGTH_SHORT).show()
                                            } }
                                            .padding(vertical = 8.dp, horizontal = 14.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text("Descargar 📥", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // ── SECCIÓN: CALIDAD DE AUDIO ───────────────────────────────────────
            item {
                // This item's menu state is remembered inside the item. It lasts only while the
                // item stays composed, and the selection starts at "Automática (HD)".
                SettingsSectionContainer("CALIDAD DE AUDIO") {
                    var streamQualityOpen by remember { mutableStateOf(false) }
                    var streamQualitySelected by remember { mutableStateOf("Automática (HD)") }
                    val qualityOptions = listOf("Automática (HD)", "Compresión de datos", "Calidad Máxima")

                    Box {
                        SettingsRowItem(
                            icon = Icons.Default.SettingsInputComponent,
                            title = "Calidad de Streaming",
                            value = streamQualitySelected,
                            onClick = { streamQualityOpen = true }
                        )
                        // Anchored to the surrounding Box, so the menu opens over the row that was
                        // tapped. Tapping outside calls onDismissRequest, which closes it.
                        DropdownMenu(
                            expanded = streamQualityOpen,
                            onDismissRequest = { streamQualityOpen = false },
                            modifier = Modifier.background(Color(0xFF0A1128)).border(0.5.dp, glassBorder, RoundedCornerShape(10.dp))
                        ) {
                            // The current choice is drawn white and the others muted. Picking one
                            // stores it, closes the menu and names it in a toast.
                            qualityOptions.forEach { q ->
                                DropdownMenuItem(
                                    text = { Text(q, color = if (q == streamQualitySelected) Color.White else blueMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold) },
                                    onClick = {
                                        streamQualitySelected = q
                                        streamQualityOpen = false
                                        Toast.makeText(context, "Motor: $q", Toast.LENGTH_SHORT).show()
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // ── SECCIÓN: REPRODUCCIÓN ──────────────────────────────────────────
            item {
                // Auto-mix starts on when crossfadeSeconds is above zero, for example 6 gives on
                // and 0 gives off. The unkeyed remember does not reset it when that flow changes
                // later.
                SettingsSectionContainer("REPRODUCCIÓN") {
                    SettingsSwitchRowItem(
                        icon = Icons.Default.AutoAwesome,
                        title = "Automezcla Inteligente",
                        checked = isAutoMixEnabled,
                        onCheckedChange = { isAutoMixEnabled = it }
                    )
                }
            }

            // ── SECCIÓN: FUENTES DE MÚSICA ─────────────────────────────────────
            item {
                SettingsSectionContainer("FUENTES DE MÚSICA") {
                    // The toggle state lives only in this item's composition and starts as
                    // connected.
                    var spotifyMenuExpanded by remember { mutableStateOf(false) }
                    var spotOnline by remember { mutableStateOf(true) }
                    
                    Box {
                        SettingsRowItem(
                            icon = Icons.Default.MusicNote,
                            title = "Spotify (Wrapper API)",
                            value = if (spotOnline) "🟢 Conectado" else "⚪ Desconectado",
                            onClick = { spotifyMenuExpanded = true }
                        )
                        DropdownMenu(
                            expanded = spotifyMenuExpanded,
                            onDismissRequest = { spotifyMenuExpanded = false },
                            modifier = Modifier.background(Color(0xFF0A1128)).border(0.5.dp, glassBorder, RoundedCornerShape(10.dp))
                        ) {
                            // One item whose label flips with the current state. Tapping inverts
                            // it, closes the menu and reports the new state.
                            DropdownMenuItem(
                                text = { Text(if (spotOnline) "Desactivar Spotify local" else "Activar Spotify local", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) },
                                onClick = { 
                                    spotOnline = !spotOnline
                                    spotifyMenuExpanded = false 
                                    Toast.makeText(context, if (spotOnline) "Spotify activado" else "Spotify desactivado", Toast.LENGTH_SHORT).show()
                                }
                            )
                        }
                    }
                }
            }

            // ── SECCIÓN: DESCARGAS OFFLINE ──────────────────────────────────────
            item {
                // Wi-Fi switch and cache row share one card, split by a divider.
                SettingsSectionContainer("DESCARGAS OFFLINE") {
                    SettingsSwitchRowItem(
                        icon = Icons.Default.CloudDownload,
                        title = "Descargar solo con Wi-Fi",
                        checked = isWifiOnlyDownload,
                        onCheckedChange = { isWifiOnlyDownload = it }
                    )

                    Divider(color = glassBorder, thickness = 0.5.dp)

                    // Opens the confirmation dialog below instead of clearing anything right away.
                    SettingsRowItem(
                        icon    = Icons.Default.DeleteSweep,
                        title   = "Liberar espacio de caché",
                        value   = "Borrar",
                        onClick = { showCacheDialog = true }
                    )
                }
            }

            // ── SECCIÓN: AVANZADO ──────────────────────────────────────────────
            item {
                SettingsSectionContainer("AVANZADO") {
                    // An empty saved URL reads as "Autónomo" and any other value as
                    // "Personalizado". The draft is copied from the saved URL before the dialog
                    // opens.
                    SettingsRowItem(
                        icon    = Icons.Default.SettingsEthernet,
                        title   = "Servidor de Reproducción de EvleRix",
                        value   = if (savedUrl.isEmpty()) "Autónomo" else "Personalizado",
                        onClick = {
                            urlText = savedUrl
                            isEditingUrl = true
                        }
                    )
                    Divider(color = glassBorder, thickness = 0.5.dp)
                    // Leaves this screen through the caller-supplied callback, which defaults to
                    // doing nothing.
                    SettingsRowItem(
                        icon = Icons.Default.CloudQueue,
                        title = "Gestionar Fuentes Activadas",
                        value = "Abrir panel",
                        onClick = onNavigateToSources
                    )
                    Divider(color = glassBorder, thickness = 0.5.dp)
                    // Opens the shared JSON import dialog, the same flag AdvancedSettingsItem can
                    // set.
                    SettingsRowItem(
                        icon    = Icons.Default.DeveloperMode,
                        title   = "Importar base de datos JSON",
                        value   = "Abrir",
                        onClick = { showJsonImport = true }
                    )
                    Divider(color = glassBorder, thickness = 0.5.dp)
                    // Toggles the inline details text instead of opening a dialog. The value label
                    // mirrors the current state.
                    SettingsRowItem(
                        icon    = Icons.Default.PhoneAndroid,
                        title   = "Detalles del dispositivo",
                        value   = if (isDeviceDetailsExpanded) "Ocultar" else "Ver",
                        onClick = { isDeviceDetailsExpanded = !isDeviceDetailsExpanded }
                    )
                    // The string is built from Build.VERSION.RELEASE and Build.MODEL, and the same
                    // string is what gets copied, so the copy always matches the text shown.
                    if (isDeviceDetailsExpanded) {
                        val deviceDetails = "Android ${android.os.Build.VERSION.RELEASE} • ${android.os.Build.MODEL}"
                        Text(
                            text = deviceDetails,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // setText takes an AnnotatedString, so the plain details text
                                    // is wrapped before copying.
                                    clipboardManager.setText(AnnotatedString(deviceDetails))
                                    Toast.makeText(context, "Detalles copiados", Toast.LENGTH_SHORT).show()
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            color = blueMuted,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            // ── SECCIÓN: AVANZADO / DETALLES TÉCNICOS ─────────────────────────
            // Server, sources, library export and import, and the audio cache, behind an expander.
            item {
                // Arguments are positional, so their order must match AdvancedSettingsItem's
                // parameter list. The State and MutableState objects are passed rather than their
                // values.
                AdvancedSettingsItem(
                    showAdvancedDetails, savedUrlState, onNavigateToSources, coroutineScope, viewModel,
                    clipboardManager, context, urlTextState, isEditingUrlState, showJsonImportState
                )
            }

            // ── SECCIÓN: ACERCA DE ─────────────────────────────────────────────
            item {
                // The version text here is a fixed literal in the value label.
                SettingsSectionContainer("ACERCA DE") {
                    SettingsRowItem(
                        icon    = Icons.Default.Info,
                        title   = "Información de la App",
                        value   = "v3.7.5",
                        onClick = { showAppInfoDialog = true }
                    )
                    Divider(color = glassBorder, thickness = 0.5.dp)
                    SettingsRowItem(
                        icon    = Icons.Default.Coffee,
                        title   = "EvleRix — Premium App",
                        value   = "Oficial",
                        onClick = { }
                    )
                }
            }
        }
    }

    // The only destructive action is the red button inside the text slot. The confirm slot holds
    // just a cancel button that closes the dialog.
    if (showCacheDialog) {
        AlertDialog(
            onDismissRequest = { showCacheDialog = false },
            confirmButton = { TextButton(onClick = { showCacheDialog = false }) { Text("Cancelar", color = Color.White) } },
            title   = { Text("Liberar caché", fontWeight = FontWeight.Bold) },
            text    = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "La caché local optimiza la reproducción instantánea de canciones y letras sin conexión.",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Clears the audio cache through the view model, confirms with a toast, then
                    // closes the dialog.
                    Button(
                        onClick = {
                            viewModel.clearAudioCache()
                            Toast.makeText(context, "Caché de audio liberada", Toast.LENGTH_SHORT).show()
                            showCacheDialog = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                    ) { Text("Borrar caché de audio", color = Color.White, fontWeight = FontWeight.Bold) }
                }
            },
            containerColor = Color(0xFF091728)
        )
    }

    // Rebuilt from savedUrl on each recomposition, so the server line always shows the current
    // stored value.
    if (showAppInfoDialog) {
        AlertDialog(
            onDismissRequest = { showAppInfoDialog = false },
            confirmButton = { TextButton(onClick = { showAppInfoDialog = false }) { Text("Cerrar", color = Color.White, fontWeight = FontWeight.Bold) } },
            title   = { Text("Información de la App", fontWeight = FontWeight.Bold, fontSize = 17.sp) },
            text    = { 
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Diseño: Azul Marino Profundo • Liquid Glass & Karaoke", fontSize = 12.sp, color = textSecondary)
                    Text("Motor: Media3 ExoPlayer + XEQ DSP 21 Bandas", fontSize = 12.sp, color = textSecondary)
                    // An empty URL is shown as autonomous mode, the same rule the advanced row
                    // uses.
                    Text("Servidor: ${if (savedUrl.isEmpty()) "Modo Autónomo (Directo a APIs)" else savedUrl}", fontSize = 11.sp, color = Color.White, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Text("Evlerix Android • Reproductor Hi-Fi Multiplataforma", fontSize = 11.sp, color = blueMuted)
                }
            },
            containerColor = Color(0xFF091728)
        )
    }

    if (isEditingUrl) {
        AlertDialog(
            onDismissRequest = { isEditingUrl = false },
            confirmButton = {
                TextButton(onClick = {
                    val sanitized = urlText.trim()
                    viewModel.setBackendUrl(sanitized)
                    isEditingUrl = false
                    Toast.makeText(context, "Servidor guardado: $sanitized", Toast.LENGTH_SHORT).show()
                }) { Text("Guardar", color = Color.White, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { isEditingUrl = false }) { Text("Cancelar", color = Color.White) } },
            title   = { Text("Servidor de Reproducción", fontWeight = FontWeight.Bold) },
            text    = {
                Column {
                    Text(
                        "Introduce la URL del servidor local o del túnel Cloudflare.",
                        modifier = Modifier.padding(bottom = 12.dp),
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // singleLine keeps Enter from adding line breaks to the URL draft.
                    OutlinedTextField(
                        value = urlText,
                        onValueChange = { urlText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("URL del servidor") },
                        placeholder = { Text("https://servidor.example") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            focusedBorderColor = Color.White,
                            unfocusedBorderColor = glassBorder
                        )
                    )
                    Spacer(Modifier.height(10.dp))
                    // Clears both the draft and the stored URL, switching to autonomous mode in
                    // one tap without going through Guardar.
                    TextButton(
                        onClick = {
                            urlText = ""
                            viewModel.setBackendUrl("")
                            isEditingUrl = false
                            Toast.makeText(context, "Modo Autónomo activado", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.align(Alignment.End)
                    ) { Text("Usar modo autónomo", color = blueMuted) }
                }
            },
            containerColor = Color(0xFF091728)
        )
    }

    // The import runs in the screen's coroutine scope. A failed import leaves the dialog open with
    // the pasted text so it can be corrected.
    if (showJsonImport) {
        AlertDialog(
            onDismissRequest = { showJsonImport = false },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        // Returns true on success. The toast text is chosen from the same result.
                        val imported = viewModel.importDatabaseFromJson(importJsonText)
                        Toast.makeText(context, if (imported) "Base de datos importada" else "JSON no válido", Toast.LENGTH_SHORT).show()
                        // Only success clears the draft and closes the dialog. Otherwise both stay
                        // as they were.
                        if (imported) {
                            importJsonText = ""
                            showJsonImport = false
                        }
                    }
                }) { Text("Importar", color = Color.White, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { showJsonImport = false }) { Text("Cancelar", color = Color.White) } },
            title   = { Text("Importar base de datos JSON", fontWeight = FontWeight.Bold) },
            text    = {
                OutlinedTextField(
                    value = importJsonText,
                    onValueChange = { importJsonText = it },
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    label = { Text("JSON") },
                    maxLines = 6,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = Color.White,
                        unfocusedBorderColor = glassBorder
                    )
                )
            },
            containerColor = Color(0xFF091728)
        )
    }

    // Selector de cuentas Google
    if (showAccountSelector) {
        // Remembered inside the if block, so this manager is dropped when the picker closes and a
        // new one is built the next time it opens.
        val accountAuthMgr = remember { GoogleAuthManager(context, viewModel.repository.preferences) }
        // The profile callback closes the picker only inside loginWithProfile's completion
        // callback. The dismiss callback closes it right away.
        GoogleAccountPickerDialog(
            accountAuthMgr,
            { profile ->
                viewModel.loginWithProfile(profile) {
                    Toast.makeText(context, "¡Sesión iniciada como ${profile.displayName}!", Toast.LENGTH_SHORT).show()
                    showAccountSelector = false
                }
            },
            { showAccountSelector = false }
        )
    }
}

/**
 * Draws a spaced, uppercase-style label above a rounded glass card. The content lambda runs in a
 * ColumnScope inside the card, so callers stack rows and dividers without their own Column.
 */
@Composable
internal fun SettingsSectionContainer(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column {
        Text(
            text = title,
            modifier = Modifier.padding(start = 8.dp, bottom = 6.dp),
            color = blueMuted,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
        )
        // The clip matches the surface shape so ripples from clickable rows stay inside the
        // rounded 16dp corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            color = glassSurface,
            border = BorderStroke(1.dp, glassBorder)
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                content()
            }
        }
    }
}

/**
 * The whole row is the click target. The title takes all leftover width, so the value and chevron
 * stay right-aligned and a long title wraps instead of pushing them off.
 */
@Composable
internal fun SettingsRowItem(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    value: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null for both icons; the title text carries the row's meaning.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
        Spacer(Modifier.width(14.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )
        Text(
            text = value,
            fontSize = 13.sp,
            style = MaterialTheme.typography.bodySmall.copy(color = blueMuted)
        )
        Spacer(Modifier.width(4.dp))
        Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = blueMuted)
    }
}

/**
 * Unlike SettingsRowItem, the row itself is not clickable, so only the Switch toggles. It is
 * scaled to 0.8 to fit the row height.
 */
@Composable
private fun SettingsSwitchRowItem(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
        Spacer(Modifier.width(14.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )
        // The thumb and track colours differ between checked and unchecked so the state reads on
        // the dark card.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.scale(0.8f),
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color(0xFF071424),
                checkedTrackColor = Color.White,
                uncheckedThumbColor = blueMuted,
                uncheckedTrackColor = Color(0x33FFFFFF)
            )
        )
    }
}

// The profile card's fallback handle when the email is empty.
private val com.evlerix.app.data.model.UserProfile.userName: String get() = displayName

// No plan is stored anywhere, so every account reads as free ("GRATIS").
private val com.evlerix.app.data.model.UserProfile.subscriptionType: Int get() = 0
