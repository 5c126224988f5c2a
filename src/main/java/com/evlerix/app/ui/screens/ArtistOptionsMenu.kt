/*
 * Supplies two entries for an artist's dropdown menu: starting an artist radio and sharing the
 * artist as plain text. Both entries first set showOptionsMenu to false, so the menu closes before
 * the action runs. Invoking it needs a ColumnScope, matching a dropdown menu's content block, but
 * the scope is unused.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evlerix.app.data.model.Artist
import com.evlerix.app.ui.MainViewModel

internal class ArtistOptionsMenu(
    private val viewModel: MainViewModel,
    private val artist: Artist,
    private val onNavigateToPlayer: () -> Unit,
    private val context: Context,
    private val showOptionsMenu: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Navigation to the player is passed as a callback to startArtistRadio, so it runs only
        // when the view model calls it, not on click.
        DropdownMenuItem(
            text = { Text(text = "Ir a Radio") },
            onClick = {
                showOptionsMenu.value = false
                viewModel.startArtistRadio(artist.name) { onNavigateToPlayer() }
            }
        )
        // Wrapping the ACTION_SEND intent in a chooser shows the app picker on every share,
        // launched from the stored context.
        DropdownMenuItem(
            text = { Text(text = "Compartir artista") },
            onClick = {
                showOptionsMenu.value = false
                val intent = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_TEXT, "Escucha a ${artist.name} en Evlerix")
                    // The plain-text type limits targets to apps that accept text shares.
                    type = "text/plain"
                }
                context.startActivity(Intent.createChooser(intent, "Compartir artista"))
            }
        )
    }
}
