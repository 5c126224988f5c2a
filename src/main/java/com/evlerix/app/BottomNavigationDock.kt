package com.evlerix.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.TextPrimary

/** The dock's four top-level destinations; the library's lists count as Library. */
@Composable
fun BottomNavigationDock(currentScreen: Screen, onNavigate: (Screen) -> Unit) {
    val selected = when (currentScreen) {
        is Screen.Playlists, is Screen.PlaylistDetail, is Screen.Favorites, is Screen.Artists, is Screen.ArtistDetail,
        is Screen.Albums, is Screen.AlbumDetail, is Screen.LocalTracks -> Screen.Library
        else -> currentScreen
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DockItem("Inicio", Icons.Default.Home, selected == Screen.Home) { onNavigate(Screen.Home) }
        DockItem("Explorar", Icons.Default.Explore, selected == Screen.Explore) { onNavigate(Screen.Explore) }
        DockItem("Buscar", Icons.Default.Search, selected == Screen.Search) { onNavigate(Screen.Search) }
        DockItem("Biblioteca", Icons.Default.LibraryMusic, selected == Screen.Library) { onNavigate(Screen.Library) }
    }
}

@Composable
private fun DockItem(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val color = if (selected) TextPrimary else BlueMuted
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = label, tint = color)
        Text(label, color = color, fontSize = 11.sp)
    }
}
