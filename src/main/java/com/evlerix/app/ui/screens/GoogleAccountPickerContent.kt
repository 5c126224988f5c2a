/*
 * Shows a sign-in chooser with three ways to get a UserProfile. Tapping a device account builds
 * one directly, the typed form asks authManager.signInWithGoogle for one, and the official button
 * starts an activity whose result the caller's launcher handles. Only the first two paths call
 * onAccountSelected from here; the official path and cancel leave the outcome to the caller.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evlerix.app.auth.GoogleAuthManager
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.textPrimary
import kotlinx.coroutines.launch

/**
 * The account picker's card: one row per account found on the device, the official Google
 * sign-in, a typed e-mail and name, and cancel. The picker hands the typed values in as plain
 * values, so the card keeps its own copies of them.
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
    val scope = rememberCoroutineScope()
    // remember has no keys, so isCustomInput, customEmail and customName seed these only on first
    // composition; later values from the caller are ignored while the card stays composed.
    var typing by remember { mutableStateOf(isCustomInput) }
    var email by remember { mutableStateOf(customEmail) }
    var name by remember { mutableStateOf(customName) }
    Column(modifier = Modifier.padding(20.dp)) {
        Text("Elige una cuenta", style = MaterialTheme.typography.titleLarge.copy(color = textPrimary, fontWeight = FontWeight.Bold))
        // The empty note is extra: the manual form and the official sign-in below still show.
        if (detectedAccounts.isEmpty()) {
            Text("No se encontraron cuentas en el dispositivo.", color = blueMuted, modifier = Modifier.padding(vertical = 12.dp))
        }
        detectedAccounts.forEach { accEmail ->
            // "ana.lopez@x" gives "Ana Lopez".
            val defaultName = accEmail.substringBefore("@").split(".").joinToString(" ", transform = DefaultNameCapitalizer)
            // This path doesn't go through signInWithGoogle; the profile comes straight from
            // buildUserProfile with the detected address and derived name.
            Column(Modifier.clickable { onAccountSelected(GoogleAuthManager.buildUserProfile(accEmail, defaultName)) }) {
                GoogleAccountRowContent(defaultName, accEmail)()
            }
        }
        if (typing) {
            OutlinedTextField(email, { email = it }, label = { Text("Correo de Google") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(name, { name = it }, label = { Text("Nombre (opcional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(onClick = {
                // signInWithGoogle refuses an empty or @-less e-mail; its message is shown.
                scope.launch {
                    // The coroutine comes from rememberCoroutineScope, so it is cancelled if the
                    // card leaves composition. The returned profile goes to onAccountSelected; any
                    // thrown error only shows its message in a toast, and onAccountSelected isn't
                    // called.
                    runCatching { authManager.signInWithGoogle(email, name) }
                        .onSuccess(onAccountSelected)
                        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
                }
            }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Continuar") }
        } else {
            // Nothing sets typing back to false, so once the form opens it stays open until the
            // card is removed.
            TextButton(onClick = { typing = true }) { Text("Usar otra cuenta") }
        }
        // Disabled whenever the caller passes isLaunchingOfficial as true. The sign-in result goes
        // to the callback registered with officialLauncher, not to onAccountSelected here.
        TextButton(onClick = { officialLauncher.launch(authManager.getSignInIntent()) }, enabled = !isLaunchingOfficial) {
            Text("Iniciar sesión con Google")
        }
        TextButton(onClick = onDismiss) { Text("Cancelar", color = blueMuted) }
    }
}
