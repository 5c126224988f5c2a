/*
 * Shows and edits a lyrics timing offset, in milliseconds, kept in a MutableLongState passed in by
 * the caller. The header shows the current value in seconds, and three buttons below change the
 * same state. Each write to the state recomposes this header and any other reader of that state.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evlerix.app.ui.theme.GlassBorder
import com.evlerix.app.ui.theme.TextPrimary
import java.util.Locale

/**
 * The function keeps no state of its own, so the caller decides how long the offset lives and how
 * it is applied.
 */
@Composable
internal fun SyncOffsetContent(state: MutableLongState) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Header: título + valor actual
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Sincronización de letras",
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold
                )
            )
            // Only positive values get an explicit plus sign, since format already puts a minus on
            // negative values and zero shows as "0.0s".
            val sign = if (state.longValue > 0) "+" else ""
            // Dividing by a float gives seconds with one decimal, so 1500 shows as "+1.5s" and
            // -500 as "-0.5s". Locale.US keeps the decimal separator a dot whatever the device
            // locale is.
            Text(
                "$sign${"%.1f".format(Locale.US, state.longValue / 1000f)}s",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Botones: −500ms | Reset | +500ms
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The click reads the value at click time and subtracts 500 with no lower limit.
            // Weight 1f gives each of the three buttons an equal share of the row.
            OutlinedButton(
                onClick = { state.longValue = state.longValue - 500 },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, GlassBorder)
            ) {
                Text("−500ms", style = MaterialTheme.typography.bodySmall)
            }
            // This sets the offset straight back to zero, whatever it was.
            OutlinedButton(
                onClick = { state.longValue = 0L },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, GlassBorder)
            ) {
                Text("Reset", style = MaterialTheme.typography.bodySmall)
            }
            // The click adds 500 with no upper limit, mirroring the minus button.
            OutlinedButton(
                onClick = { state.longValue = state.longValue + 500 },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, GlassBorder)
            ) {
                Text("+500ms", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
