/*
 * Draws a compact row with a follow toggle and an overflow button that opens a dropdown of artist
 * options. Both flags are MutableState owned by the caller. The follow button flips isFollowing
 * and shows a short toast, the overflow button sets showOptionsMenu to true, and dismissing the
 * menu sets it back to false. ArtistOptionsMenu builds the menu items and gets the same
 * showOptionsMenu, viewModel, context and navigation callback.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evlerix.app.data.model.Artist
import com.evlerix.app.ui.MainViewModel

@Composable
private fun ArtistDetailOptionsRow(
    artist: Artist,
    isFollowing: MutableState<Boolean>,
    showOptionsMenu: MutableState<Boolean>,
    viewModel: MainViewModel,
    onNavigateToPlayer: () -> Unit,
    context: Context
) {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The flag is flipped before the toast text is chosen, so the message reflects the new
        // value: going from false to true shows the "Siguiendo" text.
        IconButton(
            onClick = {
                isFollowing.value = !isFollowing.value
                Toast.makeText(
                    context,
                    if (isFollowing.value) "Siguiendo a ${artist.name}" else "Dejaste de seguir a ${artist.name}",
                    Toast.LENGTH_SHORT
                ).show()
            },
            modifier = Modifier.size(34.dp)
        ) {
            FollowIcon(isFollowing = isFollowing)()
        }

        // Thin vertical divider between the follow and options buttons
        Box(
            modifier = Modifier.width(1.dp).height(14.dp).background(Color(0x4DFFFFFF))
        )

        // The button and menu share one Box so the DropdownMenu anchors its popup to the options
        // button.
        Box {
            IconButton(
                onClick = { showOptionsMenu.value = true },
                modifier = Modifier.size(34.dp)
            ) {
                ArtistDetailMoreIcon()
            }

            DropdownMenu(
                expanded = showOptionsMenu.value,
                onDismissRequest = { showOptionsMenu.value = false },
                modifier = Modifier.background(Color(0xFF1E242C))
            ) {
                // The returned content is invoked with the menu's ColumnScope receiver, so its
                // items are laid out as the dropdown's column.
                ArtistOptionsMenu(
                    viewModel = viewModel,
                    artist = artist,
                    onNavigateToPlayer = onNavigateToPlayer,
                    context = context,
                    showOptionsMenu = showOptionsMenu
                )(this)
            }
        }
    }
}
