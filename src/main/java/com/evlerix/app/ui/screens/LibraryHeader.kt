/*
 * Draws the library screen's top bar as one row: the app mark, a title that stretches across the
 * free width, a "+" button that runs the sources callback, and a user avatar that runs the
 * settings callback. The caller passes both callbacks and a State holding the current profile when
 * constructing the header, then invokes the instance from a lazy list item. The avatar's name and
 * photo are worked out again from that State on each recomposition.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.R
import com.evlerix.app.data.model.UserProfile
import com.evlerix.app.ui.components.UserAvatar
import com.evlerix.app.ui.theme.textPrimary
import com.evlerix.app.ui.theme.textSecondary

/** Cabecera de la biblioteca; se muestra como invitado si [UserProfile.isGuest] o no hay usuario. */
class LibraryHeader(
    private val onNavigateToSources: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val currentUser: State<UserProfile?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Children are centred vertically, so the 30dp mark, the title and the 36dp avatar sit on
        // one centre line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.evlerix_mark),
                contentDescription = "evlerix",
                modifier = Modifier.size(30.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title all width the fixed-size children leave, which pushes the
            // button and avatar to the row's end.
            Text(
                "Biblioteca",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium.copy(
                    color = textPrimary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            IconButton(
                onClick = onNavigateToSources,
            ) {
                Text("+", color = textSecondary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(6.dp))
            // Reading .value during composition subscribes the header to the State, so a profile
            // change recomposes it.
            val user = currentUser.value
            val name = if (user == null || user.isGuest) "Invitado" else user.displayName
            // Example: a guest profile that has a photoUrl still passes null here, so its photo is
            // never shown.
            val photoUrl = if (user == null || user.isGuest) null else user.photoUrl
            UserAvatar(
                displayName = name,
                photoUrl = photoUrl,
                size = 36.dp,
                onClick = { onNavigateToSettings() },
            )
        }
    }
}
