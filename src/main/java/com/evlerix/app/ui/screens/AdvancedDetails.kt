/*
 * Renders the advanced settings section as a full-width column of five tappable rows, each
 * preceded by a thin divider. The function owns no state. Its rows write to MutableState holders
 * passed in by the caller, such as the URL-editing and import-dialog flags, so the caller decides
 * what those changes show. Other rows call the navigation callback or MainViewModel and confirm
 * with a Toast. Only the export row does its work in a coroutine, launched on the supplied scope.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.glassBorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside such a
 * scope.
 */
@Composable
internal fun AnimatedVisibilityScope.AdvancedDetails(
    backendUrl: String,
    onNavigateToSources: () -> Unit,
    coroutineScope: CoroutineScope,
    viewModel: MainViewModel,
    clipboardManager: ClipboardManager,
    context: Context,
    inputUrl: MutableState<String>,
    editingUrl: MutableState<Boolean>,
    showImportDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Row 1: Backend URL
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = glassBorder
        )
        // The summary text depends only on whether backendUrl is empty: "" shows "Autónomo", and
        // any other string shows "Configurado". On click, inputUrl is seeded with the current
        // backendUrl before editingUrl is set, so the editor opens already holding the saved value
        // rather than stale input.
        SettingsRowItem(
            icon = Icons.Default.CloudQueue,
            title = "Servidor / Túnel Cloudflare",
            value = if (backendUrl.isNotEmpty()) "Configurado" else "Autónomo",
            onClick = {
                inputUrl.value = backendUrl
                editingUrl.value = true
            }
        )

        // Row 2: Gestionar Fuentes
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = glassBorder
        )
        SettingsRowItem(
            icon = Icons.Default.Tune,
            title = "Fuentes de audio y streaming",
            value = "Gestionar",
            onClick = onNavigateToSources
        )

        // Row 3: Exportar backup (a portapapeles)
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = glassBorder
        )
        SettingsRowItem(
            icon = Icons.Default.FileDownload,
            title = "Exportar Biblioteca (JSON)",
            value = "Copiar",
            onClick = {
                coroutineScope.launch {
                    // The export runs inside the launched coroutine. The clipboard write and the
                    // Toast run only after exportLibrary returns, and if it throws, neither of
                    // them runs.
                    val json = viewModel.exportLibrary()
                    // ClipboardManager.setText takes an AnnotatedString, so the plain JSON string
                    // is wrapped without styling.
                    clipboardManager.setText(AnnotatedString(json))
                    Toast.makeText(context, "Biblioteca copiada al portapapeles", Toast.LENGTH_SHORT).show()
                }
            }
        )

        // Row 4: Importar backup (pegar JSON)
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = glassBorder
        )
        // This row only raises the flag. Showing the dialog and reading the pasted JSON happen
        // wherever the caller observes showImportDialog.
        SettingsRowItem(
            icon = Icons.Default.FileUpload,
            title = "Importar Biblioteca (JSON)",
            value = "Pegar",
            onClick = { showImportDialog.value = true }
        )

        // Row 5: Limpiar caché
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = glassBorder
        )
        // The cache is cleared synchronously in the click handler. The success Toast is shown as
        // soon as clearAudioCache returns, and no result from it is checked.
        SettingsRowItem(
            icon = Icons.Default.DeleteOutline,
            title = "Liberar caché de audio",
            value = "Limpiar",
            onClick = {
                viewModel.clearAudioCache()
                Toast.makeText(context, "Caché de audio liberada correctamente", Toast.LENGTH_SHORT).show()
            }
        )
    }
}
