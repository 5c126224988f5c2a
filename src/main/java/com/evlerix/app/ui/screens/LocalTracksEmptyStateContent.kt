/*
 * Renders the centered placeholder for the local tracks list, switching its icon, tint, title and
 * body text on whether storage permission is held. hasPermission is a Compose MutableState that is
 * read during composition, so changing its value recomposes the placeholder into its other form.
 * The button passes the context, permission name, view model, launcher and that same state object
 * to requestAndScan. Content is an extension on LazyItemScope, so it can only be called from
 * inside a lazy list item.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.cyanNeon
import com.evlerix.app.ui.theme.surfaceElevated
import com.evlerix.app.ui.theme.textSecondary

/**
 * The hasPermission state object is held by reference, so it is shared with the caller that
 * created it and with ButtonLabel.
 */
internal class LocalTracksEmptyStateContent(
    private val context: Context,
    private val requiredPermission: String,
    private val viewModel: MainViewModel,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val hasPermission: MutableState<Boolean>
) {
    // Shown when the library is empty or storage permission is missing
    @Composable
    fun LazyItemScope.Content() {
        // The 60 dp top padding sets the placeholder's distance from the top of its list item.
        Box(
            modifier = Modifier.fillMaxSize().padding(top = 60.dp),
            contentAlignment = Alignment.Center
        ) {
            // The icon and its tint both depend on the same flag: a folder in the elevated surface
            // color when permission is held, and a security icon in the accent color when it is
            // not.
            val icon = if (hasPermission.value) Icons.Default.Folder else Icons.Default.Security
            val iconColor = if (hasPermission.value) surfaceElevated else cyanNeon
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // contentDescription is null, so accessibility services skip the icon and the
                // title below carries the meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = iconColor
                )
                Spacer(modifier = Modifier.height(14.dp))
                // copy keeps the rest of the titleLarge style and only forces the size to 16 sp.
                Text(
                    text = if (hasPermission.value) "No se encontraron archivos de música" else "Permiso de almacenamiento requerido",
                    color = textSecondary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge.copy(fontSize = 16.sp)
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The 24 dp side padding, together with centered alignment, keeps the longer
                // explanation wrapped inside the column.
                Text(
                    text = if (hasPermission.value) "No hay canciones en el almacenamiento o la biblioteca aún no ha sido escaneada." else "Evlerix necesita permiso para buscar y reproducir los archivos de música almacenados en tu teléfono.",
                    modifier = Modifier.padding(horizontal = 24.dp),
                    color = blueMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The click hands over the state object itself rather than its current Boolean, so
                // requestAndScan gets the live state instead of a snapshot.
                Button(
                    onClick = {
                        requestAndScan(
                            context,
                            requiredPermission,
                            viewModel,
                            permissionLauncher,
                            hasPermission
                        )
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = cyanNeon)
                ) {
                    // Like the click action, the label is given the state object rather than its
                    // current value.
                    ButtonLabel(hasPermission = hasPermission)
                }
            }
        }
    }
}
