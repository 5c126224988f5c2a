/*
 * Draws one account entry as a horizontal row: a round avatar loaded from a URL built from the
 * name and email, then a column with the name in bold above the email. Both strings are fixed when
 * the instance is built and are read again on each composition, so the same instance always
 * renders the same row.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape
import coil.compose.AsyncImage
import com.evlerix.app.auth.GoogleAuthManager
import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.textPrimary

internal class GoogleAccountRowContent(
    private val defaultName: String,
    private val accEmail: String,
) {
    /**
     * Because the invoke operator is itself composable, calling the instance like a function only
     * works from inside another composable.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier                = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement   = Arrangement.Start,
            verticalAlignment       = Alignment.CenterVertically
        ) {
            // The URL is not remembered, so it is built again on every recomposition of this row.
            val avatarUrl = GoogleAuthManager.generateHighResAvatarUrl(defaultName, accEmail)

            // Avatar para el item de la lista
            AsyncImage(
                model              = avatarUrl,
                contentDescription = accEmail,
                modifier           = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF1E88E5)),
                contentScale       = ContentScale.Crop
            )
            // Fixed 12 dp gap between the 38 dp avatar and the text.
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the avatar and spacer, so
            // a long email is cut off by the ellipsis instead of pushing the row wider.
            Column(
                modifier            = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(defaultName, style = MaterialTheme.typography.bodyMedium.copy(
                    color          = textPrimary,
                    fontWeight     = FontWeight.Bold
                ))
                // Only the email is held to one line with an ellipsis; the name above has no line
                // limit and may wrap.
                Text(accEmail, style = MaterialTheme.typography.bodySmall.copy(
                    color    = blueMuted,
                    fontSize = 11.5.sp
                ), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
