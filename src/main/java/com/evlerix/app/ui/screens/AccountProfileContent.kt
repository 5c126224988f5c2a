/*
 * Renders an account profile panel as a composable: avatar, name and email, a guest or connected
 * status pill, a relative last-sync label, and action buttons. The instance holds the user, view
 * model, context, dismiss callback and three Compose states, and reads those states while
 * composing, so a change to any of them recomposes the panel. Manual sync goes through
 * viewModel.syncNow with toast callbacks. The switch button only sets showAccountPicker to true
 * for the caller to observe. Logout calls viewModel.logout and, in its completion callback, shows
 * a toast and then calls onDismiss. Guests get no sync label or sync button, and the switch button
 * becomes a sign-in entry for them.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.ui.components.UserAvatar
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.GlassBorder
import com.evlerix.app.ui.theme.TextPrimary

/** Account profile dialog content. */
internal class AccountProfileContent(
    private val user: com.evlerix.app.data.model.UserProfile,
    private val viewModel: com.evlerix.app.ui.MainViewModel,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val lastSyncTime: androidx.compose.runtime.State<Long>,
    private val isSyncing: androidx.compose.runtime.State<Boolean>,
    private val showAccountPicker: MutableState<Boolean>
) {

    /**
     * Declared as the invoke operator so a built instance is called like a composable function, as
     * in AccountProfileContent(...)(), from inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Avatar
            UserAvatar(
                displayName = user.displayName,
                photoUrl = user.photoUrl,
                size = 80.dp,
                modifier = Modifier.border(2.dp, Color(0xFF38BDF8), CircleShape)
            )
            Spacer(Modifier.height(14.dp))
            Text(user.displayName, style = MaterialTheme.typography.titleLarge.copy(color = TextPrimary, fontWeight = FontWeight.Bold))
            Text(user.email, style = MaterialTheme.typography.bodySmall.copy(color = BlueMuted), modifier = Modifier.padding(top = 2.dp))
            Spacer(Modifier.height(12.dp))

            // Status indicator
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = if (user.isGuest) Color(0x26FFA000) else Color(0x2610B981),
                border = androidx.compose.foundation.BorderStroke(
                    0.5.dp,
                    if (user.isGuest) Color(0x66FFA000) else Color(0x6610B981)
                )
            ) {
                // One colour is shared by the icon and the label. The Surface above uses the same
                // two hues with lower alpha for its fill and border, so guest orange and signed-in
                // green stay matched across the pill.
                val statusColor = if (user.isGuest) Color(0xFFFF9800) else Color(0xFF06E882)
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        if (user.isGuest) Icons.Rounded.Person else Icons.Rounded.Cloud,
                        null, tint = statusColor, modifier = Modifier.size(16.dp)
                    )
                    Text(
                        text = if (user.isGuest) "Usuario invitado" else "Conectado",
                        style = MaterialTheme.typography.labelSmall.copy(color = statusColor, fontWeight = FontWeight.SemiBold)
                    )
                }
            }

            // Sync indicator
            if (!user.isGuest && lastSyncTime.value > 0) {
                // Reached only for signed-in users with a timestamp above zero; a value of zero or
                // less is treated as no sync yet, and no label is shown.
                val lastSync = lastSyncTime.value
                // Keyed on lastSync alone, so the label is computed once per timestamp and does
                // not advance with the clock. "Hace unos segundos" stays until lastSync changes or
                // this block leaves and re-enters composition.
                val syncLabel = remember(lastSync) {
                    // Wall-clock difference in milliseconds; a timestamp later than now gives a
                    // negative value, which falls into the first branch.
                    val diffMs = System.currentTimeMillis() - lastSync
                    when {
                        diffMs < 60_000 -> "Hace unos segundos"
                        // Integer division truncates: a diff of 150_000 ms gives "Hace 2 min", and
                        // 3_599_999 ms gives "Hace 59 min". Anything from one hour up shows "Hoy",
                        // however old the timestamp is.
                        diffMs < 3_600_000 -> "Hace ${diffMs / 60_000} min"
                        else -> "Hoy"
                    }
                }
                // The explicit fontSize takes precedence over the size in the labelSmall style,
                // while the style still supplies the colour.
                Text("Última sincronización: $syncLabel", fontSize = 11.sp, style = MaterialTheme.typography.labelSmall.copy(color = Color(0x888EABC2)), modifier = Modifier.padding(top = 4.dp))
            }

            Spacer(Modifier.height(20.dp))
            HorizontalDivider(thickness = 0.5.dp, color = GlassBorder)
            Spacer(Modifier.height(16.dp))

            // Sync manual button (only for real accounts)
            if (!user.isGuest) {
                // The state is read once per composition. The same value drives both the enabled
                // flag and the button content, so a disabled button always shows the spinner.
                val syncing = isSyncing.value
                // The onClick lambda is remembered with viewModel and context as keys, so the same
                // instance is passed on each recomposition and is rebuilt only if either key
                // changes.
                Button(
                    onClick = remember(viewModel, context) {
                        {
                            // The result is reported only through short toasts built with the
                            // captured context: one text on success, another on error.
                            viewModel.syncNow(
                                onSuccess = {
                                    android.widget.Toast.makeText(
                                        context, "Sincronizado correctamente ☁️", android.widget.Toast.LENGTH_SHORT
                                    ).show()
                                },
                                onError = {
                                    android.widget.Toast.makeText(
                                        context, "No se pudo sincronizar", android.widget.Toast.LENGTH_SHORT
                                    ).show()
                                }
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !syncing,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF1E88E5),
                        contentColor = Color.White
                    )
                ) {
                    // While syncing, a small spinner and a progress label replace the icon. The
                    // button is also disabled, so repeated taps cannot start another call from
                    // here.
                    if (syncing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = Color.White
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Sincronizando…", color = Color.White)
                    } else {
                        Icon(Icons.Rounded.CloudSync, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Sincronizar ahora", color = Color.White)
                    }
                }
                // This spacer sits inside the signed-in branch, so the guest layout has no extra
                // gap above the switch button.
                Spacer(Modifier.height(10.dp))
            }

            // Switch account button
            OutlinedButton(
                onClick = remember { { showAccountPicker.value = true } },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color(0x33FFFFFF))
            ) {
                // The click handler above is remembered without keys and only ever sets
                // showAccountPicker to true; resetting it is left to whoever observes it. Guests
                // see a sign-in icon and label here; signed-in users see a swap icon and "Cambiar
                // cuenta".
                Icon(
                    if (user.isGuest) Icons.Rounded.PersonAdd else Icons.Rounded.SwapHoriz,
                    null, modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (user.isGuest) "Iniciar sesión" else "Cambiar cuenta",
                    color = Color.White
                )
            }
            Spacer(Modifier.height(10.dp))

            // Logout / Delete session
            TextButton(
                onClick = remember(viewModel, context, onDismiss) {
                    {
                        // The dialog is closed only from logout's completion callback, not right
                        // after the click. The lambda is keyed on viewModel, context and
                        // onDismiss, all fixed for the lifetime of this instance.
                        viewModel.logout(context) {
                            android.widget.Toast.makeText(context, "Sesión cerrada", android.widget.Toast.LENGTH_SHORT).show()
                            // The toast is shown before onDismiss, so it is queued while the
                            // dialog is still present.
                            onDismiss()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFEF4444))
            ) {
                // The logout button is shown to guests and signed-in users alike, with a red
                // content colour set through textButtonColors.
                Icon(Icons.Rounded.Logout, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text("Eliminar sesión", fontSize = 13.sp)
            }
        }
    }
}
