package com.evlerix.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evlerix.app.auth.GoogleAuthManager
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.textPrimary

/**
 * The account picker's card: one row per account found on the device, the official Google
 * sign-in, and cancel. (Typing an e-mail and name is issue 7: the picker hands those in as plain
 * values, so this card cannot change them.)
 */
@Composable
internal fun GoogleAccountPickerContent(
    officialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    authManager: GoogleAuthManager,
    context: Context,
    detectedAccounts: List<String>,
    onAccountSelected: (UserProfile) -> Unit,
    onDismiss: () -> Unit,
    isLaunchingOfficial: Boolean,
    isCustomInput: Boolean,
    customEmail: String,
    customName: String
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text("Elige una cuenta", style = MaterialTheme.typography.titleLarge.copy(color = textPrimary, fontWeight = FontWeight.Bold))
        if (detectedAccounts.isEmpty()) {
            Text("No se encontraron cuentas en el dispositivo.", color = blueMuted, modifier = Modifier.padding(vertical = 12.dp))
        }
        detectedAccounts.forEach { accEmail ->
            // "ana.lopez@x" gives "Ana Lopez".
            val defaultName = accEmail.substringBefore("@").split(".").joinToString(" ", transform = DefaultNameCapitalizer)
            Column(Modifier.clickable { onAccountSelected(GoogleAuthManager.buildUserProfile(accEmail, defaultName)) }) {
                GoogleAccountRowContent(defaultName, accEmail)()
            }
        }
        TextButton(onClick = { officialLauncher.launch(authManager.getSignInIntent()) }, enabled = !isLaunchingOfficial) {
            Text("Iniciar sesión con Google")
        }
        TextButton(onClick = onDismiss) { Text("Cancelar", color = blueMuted) }
    }
}
