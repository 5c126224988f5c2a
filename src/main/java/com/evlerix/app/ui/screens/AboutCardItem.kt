/*
 * Draws a full-width rounded glass-style card in a lazy list item; tapping it sets a shared flag
 * to true so the caller can show its about dialog.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evlerix.app.ui.theme.GlassBorder
import com.evlerix.app.ui.theme.GlassSurface

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item's content. The card
 * only ever sets showAboutDialog to true, never back to false.
 */
@Composable
private fun LazyItemScope.AboutCardItem(
    showAboutDialog: MutableState<Boolean>,
) {
    // Clipping before clickable keeps the tap ripple inside the 16dp rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable { showAboutDialog.value = true },
        shape = RoundedCornerShape(16.dp),
        color = GlassSurface,
        border = BorderStroke(1.dp, GlassBorder),
    ) {}
}
