/*
 * Google sign-in dialogs built with Compose: a blocking full-screen welcome dialog, an account
 * picker, and a profile dialog that can switch accounts. Each dialog builds a GoogleAuthManager
 * from the view model's repository preferences. Both callers of the picker send a chosen profile
 * to viewModel.loginWithProfile, whose completion callback shows a toast and closes the dialogs.
 * The welcome dialog falls back to the picker when the Google sign-in activity fails for any
 * reason other than cancellation. The profile dialog opens the picker through a state object it
 * shares with its content. Each dialog hands the layout of its body to a separate content
 * composable, passing it state values and callbacks.
 */
package com.evlerix.app.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evlerix.app.auth.GoogleAuthManager
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.glassBorderCyan
import com.evlerix.app.ui.theme.textPrimary
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

// ── DIÁLOGO PREMIUM GLASSMORPHISM DE BIENVENIDA ────────────────────────────

/**
 * Diálogo de bienvenida emergente ultra-premium con diseño Glassmorphism.
 */
@Composable
fun WelcomeAuthDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps one manager for as long as this dialog stays in composition, so
    // recompositions do not rebuild it; it keeps the context and preferences captured the first
    // time.
    val authManager = remember { GoogleAuthManager(context, viewModel.repository.preferences) }
    
    // The content sets this to true through onSigningIn, and the launcher callback clears it
    // whatever the result is.
    var isSigningIn by remember { mutableStateOf(false) }
    // Set to true either by the content's onOpenAccountSelector or by a failed, non-cancelled
    // sign-in; it controls whether the picker dialog below is composed.
    var showAccountSelector by remember { mutableStateOf(false) }

    // Registrador para capturar resultados del cuadro de inicio de sesión oficial de Google
    val googleSignInLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isSigningIn = false
        // The returned Result is handled in two branches: success leads to login, and failure is
        // sorted into cancelled or other.
        val res = authManager.parseSignInResult(result.data)
        res.onSuccess { profile ->
            viewModel.loginWithProfile(profile) {
                // The toast and onDismiss run only inside loginWithProfile's completion callback,
                // so the dialog stays up until the view model calls it.
                Toast.makeText(context, "¡Bienvenido, ${profile.displayName}!", Toast.LENGTH_SHORT).show()
                onDismiss()
            }
        }
        // Cancellation is recognised only through the status code of a wrapped ApiException and
        // ends with a short toast. Any other failure shows its message, or a fixed fallback text,
        // and then opens the account picker as a second route to sign in.
        res.onFailure { error ->
            if (error.cause is ApiException && (error.cause as ApiException).statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                Toast.makeText(context, "Inicio de sesión cancelado", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, error.message ?: "Error al conectar con Google Play Services", Toast.LENGTH_LONG).show()
                showAccountSelector = true // Si falla, abrimos el selector de cuentas.
            }
        }
    }

    // With back press and outside taps disabled and an empty onDismissRequest, the user cannot
    // dismiss this dialog. It stays up while the caller keeps composing it, and
    // usePlatformDefaultWidth false lets the backdrop Box fill the whole screen.
    Dialog(
        onDismissRequest = { /* Bloqueado */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // A full-screen gradient backdrop that centres the card; children of this Box are drawn in
        // order, so the two orbs sit behind the Surface.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF040B15), Color(0xFF071424), Color(0xFF05101E))
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // Orbes luminosos de fondo
            Box(
                modifier = Modifier
                    .size(320.dp)
                    .offset(x = (-60).dp, y = (-120).dp)
                    .background(
                        Brush.radialGradient(listOf(Color(0x331E88E5), Color.Transparent)),
                        CircleShape
                    )
            )
            // The second orb is offset toward the opposite corner from the first, which gives a
            // diagonal pair of soft glows.
            Box(
                modifier = Modifier
                    .size(280.dp)
                    .offset(x = 80.dp, y = 140.dp)
                    .background(
                        Brush.radialGradient(listOf(Color(0x2238BDF8), Color.Transparent)),
                        CircleShape
                    )
            )

            // ── Tarjeta de Glassmorphism Principal ──
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .wrapContentHeight()
                    .clip(RoundedCornerShape(28.dp))
                    .border(
                        BorderStroke(
                            1.dp,
                            Brush.verticalGradient(
                                listOf(Color(0x66FFFFFF), Color(0x1AFFFFFF), Color(0x0DFFFFFF))
                            )
                        ),
                        shape = RoundedCornerShape(28.dp)
                    )
                    .shadow(24.dp, RoundedCornerShape(28.dp)),
                shape = RoundedCornerShape(28.dp),
                color = Color(0xD90A1A2F) // Semi-transparente oscuro para el efecto cristal
            ) {
                // The state stays owned here. The content only receives the current values plus
                // lambdas, and those lambdas can only set the flags to true.
                WelcomeAuthDialogContent(
                    authManager = authManager,
                    googleSignInLauncher = googleSignInLauncher,
                    context = context,
                    viewModel = viewModel,
                    onDismiss = onDismiss,
                    isSigningIn = isSigningIn,
                    showAccountSelector = showAccountSelector,
                    onSigningIn = { isSigningIn = true },
                    onOpenAccountSelector = { showAccountSelector = true }
                )
            }
        }
    }

    // Selector Premium Google Cuentas
    if (showAccountSelector) {
        // Dismissing the picker only hides it and leaves the welcome dialog up. A selected account
        // goes through loginWithProfile, which closes both.
        GoogleAccountPickerDialog(
            authManager = authManager,
            onAccountSelected = { profile ->
                viewModel.loginWithProfile(profile) {
                    // Hiding the picker before calling onDismiss keeps it from staying up if the
                    // caller keeps the welcome dialog composed.
                    Toast.makeText(context, "¡Bienvenido, ${profile.displayName}!", Toast.LENGTH_SHORT).show()
                    showAccountSelector = false
                    onDismiss()
                }
            },
            onDismiss = { showAccountSelector = false }
        )
    }
}

/**
 * A feature row: a circular cyan badge holding an icon, next to a bold title and a muted subtitle.
 */
@Composable
internal fun FeatureRowItem(icon: ImageVector, title: String, subtitle: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0x1A05101E)) // Fondo oscuro translúcido
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Color(0x2638BDF8)), // Cian translúcido
            contentAlignment = Alignment.Center
        ) {
            // The null contentDescription marks the icon as decorative, so accessibility services
            // read only the title and subtitle.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF38BDF8)
            )
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                title,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            Text(
                subtitle,
                style = MaterialTheme.typography.labelSmall.copy(
                    color = blueMuted,
                    fontSize = 10.5.sp
                )
            )
        }
    }
}

// ── DIÁLOGO SIMULADO PREMIUM DE SELECCIÓN DE CUENTA GOOGLE ──

@Composable
fun GoogleAccountPickerDialog(
    authManager: GoogleAuthManager,
    onAccountSelected: (UserProfile) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The device accounts are read once, on first composition; the list does not refresh while the
    // dialog is open.
    val detectedAccounts = remember { authManager.getDeviceGoogleAccounts() }

    // Opciones para introducir correo manualmente si no detecta ninguno o el usuario desea otro
    var customEmail by remember { mutableStateOf("") }
    var customName by remember { mutableStateOf("") }
    // When no accounts are detected, the manual email/name entry mode is shown from the start.
    var isCustomInput by remember { mutableStateOf(detectedAccounts.isEmpty()) }

    // Inicio de sesión oficial de Google
    var isLaunchingOfficial by remember { mutableStateOf(false) }
    // This launcher differs from the welcome dialog's: a failure here only shows a toast and never
    // opens another fallback.
    val officialLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isLaunchingOfficial = false
        // The picker does not close itself on success. It forwards the profile, and the caller's
        // onAccountSelected decides what to do next.
        authManager.parseSignInResult(result.data).onSuccess { profile ->
            onAccountSelected(profile)
        }.onFailure { err ->
            if (err.cause is ApiException && (err.cause as ApiException).statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                Toast.makeText(context, "Inicio de sesión cancelado", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, err.message ?: "Error al autenticar con Google", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Unlike the welcome dialog, this one can be dismissed by back press or an outside tap, and
    // both go to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.90f)
                .wrapContentHeight()
                .clip(RoundedCornerShape(24.dp))
                .border(BorderStroke(1.dp, glassBorderCyan), RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF081526) // Color premium azul noche oscuro sólido
        ) {
            GoogleAccountPickerContent(
                officialLauncher = officialLauncher,
                authManager = authManager,
                context = context,
                detectedAccounts = detectedAccounts,
                onAccountSelected = onAccountSelected,
                onDismiss = onDismiss,
                isLaunchingOfficial = isLaunchingOfficial,
                isCustomInput = isCustomInput,
                customEmail = customEmail,
                customName = customName
            )
        }
    }
}

// ── PERFIL CUENTA REFINADO ──────────────────────────────────────────────────

@Composable
fun AccountProfileDialog(
    user: UserProfile,
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // collectAsState returns State holders, which are passed to the content unread so that it
    // observes sync updates itself.
    val lastSyncTime = viewModel.lastSyncTime.collectAsState()
    val isSyncing = viewModel.isSyncing.collectAsState()
    
    // Cambio de cuenta
    val showAccountPickerState = remember { mutableStateOf(false) }
    // The delegate and the content share the same MutableState, so a write from the content opens
    // the picker below, and this composable can close it again.
    var showAccountPicker by showAccountPickerState

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .clip(RoundedCornerShape(24.dp))
                .border(BorderStroke(1.dp, glassBorderCyan), RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF081526) // Color premium azul noche oscuro sólido
        ) {
            // The call returns a function, and the trailing parentheses invoke it right away
            // inside the Surface.
            AccountProfileContent(
                user = user,
                viewModel = viewModel,
                context = context,
                onDismiss = onDismiss,
                lastSyncTime = lastSyncTime,
                isSyncing = isSyncing,
                showAccountPicker = showAccountPickerState
            )()
        }
    }

    // Selector Premium Google Cuentas para cambio de cuenta
    if (showAccountPicker) {
        // Because this remember sits inside the conditional, the manager is dropped when the
        // picker leaves composition and rebuilt the next time it opens.
        val authManager = remember { GoogleAuthManager(context, viewModel.repository.preferences) }
        GoogleAccountPickerDialog(
            authManager = authManager,
            onAccountSelected = { newProfile ->
                viewModel.loginWithProfile(newProfile) {
                    // A successful switch closes the picker and then the profile dialog, so the
                    // user comes back to the caller's screen.
                    Toast.makeText(context, "Cuenta cambiada a ${newProfile.displayName}", Toast.LENGTH_SHORT).show()
                    showAccountPicker = false
                    // Cerramos el diálogo de perfil
                    onDismiss()
                }
            },
            onDismiss = { showAccountPicker = false }
        )
    }
}
