/*
 * Shows the welcome panel with three ways into the app: Google's sign-in activity, the account
 * picker, or a guest session. The composable keeps no state of its own. isSigningIn and
 * showAccountSelector come from the caller and only disable the matching buttons. onSigningIn and
 * onOpenAccountSelector let the caller change those flags. The Google result goes back to whoever
 * registered googleSignInLauncher. The guest path is the only one that completes here: it runs its
 * steps in a coroutine and then calls onDismiss.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.auth.GoogleAuthManager
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.textPrimary
import kotlinx.coroutines.launch

/**
 * The welcome card: Google sign-in, the in-app account picker, or going on as a guest.
 */
@Composable
fun WelcomeAuthDialogContent(
    authManager: GoogleAuthManager,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    isSigningIn: Boolean,
    showAccountSelector: Boolean,
    onSigningIn: () -> Unit,
    onOpenAccountSelector: () -> Unit,
) {
    // The scope belongs to this composition, so the guest coroutine is cancelled if the card
    // leaves the screen before it finishes.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Bienvenido a Evlerix", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Inicia sesión para guardar tu biblioteca en la nube.", color = blueMuted, fontSize = 13.sp)
        FeatureRowItem(Icons.Default.LibraryMusic, "Tu biblioteca", "Favoritos, playlists e historial")
        FeatureRowItem(Icons.Default.CloudSync, "Sincronización", "Tus datos en todos tus dispositivos")
        // onSigningIn runs before the launch so the caller can set isSigningIn, which disables
        // this button while the sign-in activity is open.
        Button(
            onClick = {
                onSigningIn()
                googleSignInLauncher.launch(authManager.getSignInIntent(context))
            },
            enabled = !isSigningIn,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF05101E)),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Continuar con Google", fontWeight = FontWeight.Bold) }
        // This button is disabled while the caller reports the selector as shown, so a second tap
        // cannot open the selector again.
        OutlinedButton(
            onClick = onOpenAccountSelector,
            enabled = !showAccountSelector,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Elegir una cuenta", color = textPrimary) }
        TextButton(onClick = {
            scope.launch {
                // The outgoing user's library is saved before the guest session replaces the user.
                viewModel.repository.onGuestModeActivated()
                // This suspend call runs in sequence after the repository step, so the guest user
                // is stored only after the outgoing library has been handled.
                authManager.signInAsGuest()
                // The dialog closes only after both steps above have returned.
                onDismiss()
            }
        }) { Text("Continuar como invitado", color = blueMuted) }
    }
}
