/*
 * Displays the sync offset in seconds with one decimal place, coloured green when it is non-zero
 * and white at zero.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SyncOffsetText(syncOffsetState: MutableLongState) {
    // Only positive offsets get an explicit plus sign, and zero gets none. Before formatting, the
    // millisecond value is divided by 1000.0, so 1500 becomes 1.5 and shows with a leading +.
    val sign = if (syncOffsetState.longValue > 0L) "+" else ""
    Text(
        text = "$sign${(syncOffsetState.longValue / 1000.0).format(1)}s",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (syncOffsetState.longValue != 0L) Color(0xFF1ED760) else Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
