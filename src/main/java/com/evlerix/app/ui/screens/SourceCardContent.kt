/*
 * Renders the body of one music source card inside a Box: a header with the source's name, a
 * tinted badge and an enable switch, then the description, a row of capability chips, and a footer
 * with the playback mode and up/down reorder buttons. The card keeps no state of its own;
 * everything it shows comes from its parameters. Toggling or reordering is passed to
 * setSourceEnabled, moveSourceUp or moveSourceDown along with the view model and this card's
 * metadata. The caller must then recompose with new isEnabled and index values before the card
 * shows the change. index is the card's position in allSources and decides which reorder buttons
 * are active.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evlerix.app.data.source.MusicSourceAdapter
import com.evlerix.app.data.source.SourceMetadata
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.theme.BgDeep
import com.evlerix.app.ui.theme.BlueMuted
import com.evlerix.app.ui.theme.SurfaceElevated
import com.evlerix.app.ui.theme.TextPrimary
import com.evlerix.app.ui.theme.TextSecondary

/**
 * Declared as an extension on BoxScope, so it can only be called from inside a Box's content
 * lambda, and index is expected to be a valid position in allSources.
 */
@Composable
internal fun BoxScope.SourceCardContent(
    metadata: SourceMetadata,
    isEnabled: Boolean,
    viewModel: MainViewModel,
    badgeColor: Color,
    index: Int,
    allSources: List<MusicSourceAdapter>,
) {
    Column(
        modifier            = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Header ────────────────────────────────────────────────────────────
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name and badge all the width the Switch does not need, so a
            // long display name cannot push the Switch out of the row.
            Row(
                modifier          = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text  = metadata.displayName,
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize   = 16.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                // The badge background is badgeColor at 20% alpha, a faint tint of the colour that
                // SourceBadgeContent receives.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = badgeColor.copy(alpha = 0.2f),
                ) {
                    SourceBadgeContent(metadata = metadata, badgeColor = badgeColor)
                }
            }

            // The Switch only mirrors isEnabled and does not flip by itself; it changes only when
            // the caller passes a new isEnabled after setSourceEnabled runs.
            Switch(
                checked         = isEnabled,
                onCheckedChange = { setSourceEnabled(viewModel, metadata, it) },
                colors          = SwitchDefaults.colors(
                    checkedThumbColor   = BgDeep,
                    checkedTrackColor   = Color.White,
                    uncheckedThumbColor = BlueMuted,
                    uncheckedTrackColor = SurfaceElevated,
                ),
            )
        }

        // Fixed gaps of 6, 10 and 12 dp separate the header, description, chip row and footer.
        Spacer(Modifier.height(6.dp))

        // ── Description ───────────────────────────────────────────────────────
        Text(
            text  = metadata.description,
            color = TextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(10.dp))

        // ── Capability chips ──────────────────────────────────────────────────
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.Top,
        ) {
            // The offline, background and crossfade chips each appear only when their flag is set,
            // but the duration chip below always appears, so the row is never empty.
            val caps = metadata.capabilities
            if (caps.isOffline) {
                CapabilityChip(label = "100% Offline", textColor = Color(0xFF00E676))
            }
            // Exactly one of the full track chip or the 30 second sample chip is shown, depending
            // on hasFullDuration.
            if (caps.hasFullDuration) {
                CapabilityChip(label = "Pista Completa", textColor = Color.White)
            } else {
                CapabilityChip(label = "Muestra 30s", textColor = Color(0xFFFFAB00))
            }
            if (caps.canBackground) {
                CapabilityChip(label = "Segundo Plano", textColor = Color(0xFF80D8FF))
            }
            if (caps.hasCrossfade) {
                CapabilityChip(label = "Crossfade", textColor = Color(0xFFB388FF))
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Footer: playback mode + reorder controls ─────────────────────────
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Playback mode label
            Text(
                text  = "Modo: ${metadata.playbackMode.name}",
                color = BlueMuted,
                style = MaterialTheme.typography.labelSmall,
            )

            // Up / Down buttons for reordering
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment     = Alignment.Top,
            ) {
                // Moving up is disabled for the first card, where index is 0.
                IconButton(
                    onClick  = { moveSourceUp(viewModel, metadata) },
                    modifier = Modifier.size(32.dp),
                    enabled  = index > 0,
                ) {
                    SourceMoveUpIcon(index)
                }
                // Moving down is disabled for the last card: with three sources lastIndex is 2, so
                // only the card at index 2 is blocked, and with a single source both buttons are
                // disabled.
                IconButton(
                    onClick  = { moveSourceDown(viewModel, metadata) },
                    modifier = Modifier.size(32.dp),
                    enabled  = index < allSources.lastIndex,
                ) {
                    // The icon also receives allSources along with index, so it can react to the
                    // card's place in the list.
                    SourceMoveDownIcon(index, allSources)
                }
            }
        }
    }
}
