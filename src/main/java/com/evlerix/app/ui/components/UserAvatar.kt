/*
 * Draws a round avatar of the given size on a brand-coloured disc, showing a cropped photo when
 * photoUrl has text and the initials of displayName otherwise.
 */
package com.evlerix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evlerix.app.data.model.getInitials
import com.evlerix.app.ui.theme.BlueBrand
import com.evlerix.app.ui.theme.TextPrimary

/** A round photo, or the initials of the name when there is no photo. */
@Composable
fun UserAvatar(
    displayName: String,
    photoUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // The clip comes before the background, so the fill is drawn as a circle. The then step adds
    // click handling only when onClick is non-null, so an avatar with no handler does not react to
    // taps.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(BlueBrand)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Null and "" both fall back to initials. A URL of only spaces is not empty, so it still
        // goes to the image loader.
        if (photoUrl.isNullOrEmpty()) {
            // The font size follows the avatar size, so a 40.dp avatar gives 16.sp initials.
            Text(getInitials(displayName), color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp)
        } else {
            // Crop fills the whole circle and trims the image rather than letterboxing it. The
            // name doubles as the accessibility description.
            AsyncImage(model = photoUrl, contentDescription = displayName, modifier = Modifier.size(size).clip(CircleShape),
                contentScale = ContentScale.Crop)
        }
    }
}
