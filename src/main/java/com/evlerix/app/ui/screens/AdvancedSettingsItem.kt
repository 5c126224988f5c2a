/*
 * Draws the collapsible "advanced / technical details" block of a settings list inside a
 * SettingsSectionContainer. A header row toggles the caller-owned showAdvancedDetails flag, and
 * its subtitle reports connection mode from whether backendUrl is empty. While the flag is true,
 * AdvancedDetails is shown beneath the header and gets the remaining state holders and callbacks
 * unchanged, so the caller keeps ownership of all editing and dialog state.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.TextPrimary
import kotlinx.coroutines.CoroutineScope

/**
 * Being an extension on LazyItemScope, this can only be called from a lazy list item block. It
 * reads and writes only showAdvancedDetails; it reads backendUrl and passes every other argument
 * through.
 */
@Composable
internal fun LazyItemScope.AdvancedSettingsItem(
    showAdvancedDetails: MutableState<Boolean>,
    backendUrl: State<String>,
    onNavigateToSources: () -> Unit,
    coroutineScope: CoroutineScope,
    viewModel: MainViewModel,
    clipboardManager: ClipboardManager,
    context: Context,
    inputUrl: MutableState<String>,
    editingUrl: MutableState<Boolean>,
    showImportDialog: MutableState<Boolean>
) {
    SettingsSectionContainer(title = "AVANZADO / DETALLES TÉCNICOS") {
        // The whole padded row is the toggle target, and flipping the MutableState recomposes both
        // the arrow icon and the AnimatedVisibility below.
        Row(modifier = Modifier.fillMaxWidth().clickable { showAdvancedDetails.value = !showAdvancedDetails.value }.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Dns, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
            Spacer(modifier = Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Ajustes de Servidor y Red", color = TextPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                // Only emptiness is checked: any non-empty backendUrl, even a malformed one, shows
                // the tunnel label, and "" shows the direct-mode label.
                Text(text = if (backendUrl.value.isNotEmpty()) "Túnel Cloudflare conectado" else "Modo Autónomo Directo", fontSize = 11.sp, style = MaterialTheme.typography.bodySmall.copy(color = BlueMuted))
            }
            Icon(if (showAdvancedDetails.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(20.dp), tint = BlueMuted)
        }
        // Once the exit animation ends, AdvancedDetails leaves composition. backendUrl is passed
        // as its current value, so a change recomposes this block.
        AnimatedVisibility(visible = showAdvancedDetails.value) {
            AdvancedDetails(backendUrl.value, onNavigateToSources, coroutineScope, viewModel, clipboardManager, context, inputUrl, editingUrl, showImportDialog)
        }
    }
}
