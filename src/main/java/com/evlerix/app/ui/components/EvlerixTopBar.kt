/*
 * Draws the app's top bar: a back button, a single-line title and the caller's action buttons in
 * one row under the status bar. The title takes the space left over, so the actions always sit at
 * the end of the row whatever the title length.
 */
package com.evlerix.app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.ui.theme.TextPrimary

/** Back arrow, title and the screen's own actions at the end. */
@Composable
fun EvlerixTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // statusBarsPadding keeps the row below the system status bar when the content is drawn edge
    // to edge.
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = TextPrimary)
        }
        // weight(1f) gives the title the space between the back button and the actions, and a long
        // title is cut with an ellipsis instead of pushing the actions out of the row.
        Text(title, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // The actions run in the RowScope, so they can use row modifiers such as weight.
        actions()
    }
}
