/*
 * Shows a clock icon whose tint tells whether a sync offset is set. Any non-zero offset, positive
 * or negative, tints it green, and zero dims it to translucent white. It only reads the state and
 * adds no click handling.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SyncAdjustIcon(syncOffsetState: MutableLongState) {
    Icon(
        imageVector = Icons.Default.AccessTime,
        contentDescription = "Ajustar sincronizaci\u00f3n",
        modifier = Modifier.size(22.dp),
        tint = if (syncOffsetState.longValue != 0L) Color(0xFF1ED760) else Color.White.copy(alpha = 0.7f)
    )
}
