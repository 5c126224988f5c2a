/*
 * Builds a Compose equalizer screen with five parts: a row of preset chips, a drawn response
 * curve, pre-amp and limiter controls, and a horizontally scrolling row of vertical band sliders.
 * Four view-model flows are read as state: band gains, the active preset name, the limiter flag
 * and the pre-amp level. Every user action goes straight to a view-model setter, and the screen
 * itself keeps no copy of those values. New values come back through the flows and trigger
 * recomposition. The position in the `bands` list ties together one curve point, one slider and
 * one frequency label, so all three read the same list.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlerix.app.ui.MainViewModel
import com.evlerix.app.ui.components.EvlerixTopBar
import com.evlerix.app.ui.theme.bgDeep
import com.evlerix.app.ui.theme.blueMuted
import com.evlerix.app.ui.theme.cyanNeon
import com.evlerix.app.ui.theme.surfaceDark
import com.evlerix.app.ui.theme.textPrimary
import java.util.Locale
import kotlin.math.abs

@Composable
fun EqualizerScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Each collected value is re-read on every emission, so the curve, chips and sliders redraw
    // together whenever the view model changes any of these flows.
    val bands by viewModel.eqBands.collectAsState()
    val activePreset by viewModel.eqPreset.collectAsState()
    val limiterEnabled by viewModel.limiterEnabled.collectAsState()
    val preampDb by viewModel.preampDb.collectAsState()

    // Labels are matched to bands purely by position; there are 21 here, and a band whose index
    // has no entry is labelled with its index number instead, so a longer `bands` list still
    // renders.
    val frequencies = remember {
        listOf("20", "28", "40", "56", "80", "113", "160", "225", "315", "450",
            "630", "900", "1.2k", "1.8k", "2.5k", "3.5k", "5k", "7k", "10k", "14k", "20k")
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgDeep, Color(0xFF030712), Color(0xFF00050D))))
    ) {
        // The reset action only calls `resetEq`; the screen shows the outcome once the view model
        // pushes new band values through `eqBands`.
        EvlerixTopBar(
            title = "Ecualizador XEQ 21 Bandas",
            onBack = onBack,
            actions = {
                IconButton(
                    onClick = { viewModel.resetEq() }
                ) {
                    Text(
                        text = "Resetear",
                        color = textPrimary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 4.dp)
                    )
                }
            }
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
        ) {
            // Preset Selector Scroll Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Chips are built in the order of `equalizerPresets`, and tapping one hands the
                // whole preset object to `applyPreset`, leaving it to the view model to update
                // bands and the active name.
                for (preset in viewModel.equalizerPresets) {
                    // Selection is decided by comparing names, so any preset whose name equals
                    // `activePreset` is highlighted, and none is when the stored name matches no
                    // preset.
                    val isSelected = activePreset == preset.name
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .border(
                                width = 1.dp,
                                brush = if (isSelected) Brush.horizontalGradient(listOf(cyanNeon, Color(0xFF4FACFE))) else Brush.linearGradient(listOf(Color(0x3300F2FE), Color(0x11FFFFFF))),
                                shape = RoundedCornerShape(16.dp)
                            )
                            .background(
                                if (isSelected) Brush.horizontalGradient(listOf(Color(0x3300F2FE), Color(0x224FACFE)))
                                else Brush.linearGradient(listOf(Color(0x14FFFFFF), Color(0x06FFFFFF)))
                            )
                            .clickable { viewModel.applyPreset(preset) }
                            .padding(horizontal = 14.dp, vertical = 7.dp)
                    ) {
                        Text(
                            text = preset.name,
                            color = if (isSelected) cyanNeon else textPrimary,
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }

            // Response Canvas View
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(130.dp)
                    .padding(vertical = 6.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .border(
                        1.dp,
                        Brush.horizontalGradient(listOf(Color(0x6600F2FE), Color(0x224FACFE), Color(0x6600F2FE))),
                        RoundedCornerShape(18.dp)
                    )
                    .background(
                        Brush.verticalGradient(listOf(Color(0x2000F2FE), Color(0x100D1117), Color(0x080D1117)))
                    )
            ) {
                // Background Grid with horizontal reference lines (+12dB, 0dB, -12dB)
                Canvas(modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp)) {
                    // Width and height here are the area left inside the canvas padding, so the
                    // curve's ends and the ±12 dB lines sit inside the rounded frame.
                    val w = size.width
                    val h = size.height
                    val midY = h / 2f

                    // Draw reference lines
                    drawLine(Color(0x22FFFFFF), Offset(0f, 0f), Offset(w, 0f), strokeWidth = 1f)
                    // The brighter middle line marks 0 dB, because the gain mapping below puts a
                    // gain of 0 exactly at half the height.
                    drawLine(Color(0x4400F2FE), Offset(0f, midY), Offset(w, midY), strokeWidth = 1.5f)
                    drawLine(Color(0x22FFFFFF), Offset(0f, h), Offset(w, h), strokeWidth = 1f)

                    // The guard is needed because the curve starts from `points[0]`, which would
                    // throw on an empty list.
                    if (bands.isNotEmpty()) {
                        val curvePath = Path()
                        // Points are spread evenly from x = 0 to x = w, e.g. w = 300 px with 21
                        // bands gives 15 px steps; the `coerceAtLeast(1)` stops a single band from
                        // dividing by zero.
                        val spacingX = w / (bands.size - 1).coerceAtLeast(1)

                        // Map bands gains (-12..12) -> absolute coordinates on canvas
                        val points = bands.mapIndexed { i, g ->
                            val clamped = g.coerceIn(-12f, 12f)
                            // +12 at top, -12 at bottom
                            val norm = (clamped + 12f) / 24f
                            // Canvas y grows downward, so subtracting from h puts positive gains
                            // toward the top.
                            val y = h - norm * h
                            Offset(i * spacingX, y)
                        }

                        // The path must start at the first point, because every later `cubicTo`
                        // draws from the current pen position.
                        curvePath.moveTo(points[0].x, points[0].y)
                        for (i in 0 until points.size - 1) {
                            val p0 = points[i]
                            val p1 = points[i + 1]
                            // Both control points share the midpoint x and keep the y of their own
                            // end, so the curve meets each band point with a flat tangent and
                            // passes exactly through it; e.g. points (0, 40) and (15, 10) give
                            // controls (7.5, 40) and (7.5, 10).
                            val midX = (p0.x + p1.x) / 2f
                            curvePath.cubicTo(midX, p0.y, midX, p1.y, p1.x, p1.y)
                        }

                        // The stroke width is turned from dp to pixels so the line keeps the same
                        // physical thickness on any screen density.
                        drawPath(
                            path = curvePath,
                            color = cyanNeon,
                            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
                        )

                        // The fill starts as a copy of the curve and then runs down to the
                        // bottom-right corner and across to the bottom-left. `close` joins it back
                        // to the first band point, which makes the area under the curve a closed
                        // shape.
                        val filledPath = Path()
                        filledPath.addPath(curvePath)
                        filledPath.lineTo(w, h)
                        filledPath.lineTo(0f, h)
                        filledPath.close()

                        // The fill is drawn after the stroke, so its translucent gradient lies on
                        // top of the curve line instead of beneath it.
                        drawPath(
                            path = filledPath,
                            brush = Brush.verticalGradient(listOf(Color(0x5500F2FE), Color(0x1800F2FE), Color(0x0200F2FE)))
                        )
                    }
                }
            }

            // Control center: Pre-amp and Limiter controls
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, Color(0x3300F2FE), RoundedCornerShape(14.dp))
                    .background(
                        Brush.horizontalGradient(listOf(Color(0x1A00F2FE), Color(0x120D1117)))
                    )
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Tune, contentDescription = null, modifier = Modifier.size(18.dp), tint = cyanNeon)
                    Spacer(Modifier.width(6.dp))
                    Text("Pre-Amp:", color = textPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                    Spacer(Modifier.width(4.dp))
                    // Each tap moves the pre-amp by 0.5 dB, clamped to −12..12; at a limit the
                    // same value is sent again and nothing visibly changes.
                    IconButton(onClick = { viewModel.setPreampDb((preampDb - 0.5f).coerceIn(-12f, 12f)) }, modifier = Modifier.size(24.dp)) {
                        Text("-", color = textPrimary, fontWeight = FontWeight.Bold)
                    }
                    // `Locale.US` keeps a period as the decimal mark. A plus sign is added only
                    // above zero, so 2 shows "+2.0 dB", −1.5 shows "-1.5 dB" and 0 shows "0.0 dB".
                    // Values within 0.1 dB of zero use the muted colour.
                    Text(
                        text = "${if (preampDb > 0f) "+" else ""}${String.format(Locale.US, "%.1f", preampDb)} dB",
                        color = if (abs(preampDb) > 0.1f) cyanNeon else blueMuted,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    // This is the mirror of the minus button, with the same step and the same
                    // clamp.
                    IconButton(onClick = { viewModel.setPreampDb((preampDb + 0.5f).coerceIn(-12f, 12f)) }, modifier = Modifier.size(24.dp)) {
                        Text("+", color = textPrimary, fontWeight = FontWeight.Bold)
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label colour and the switch both read `limiterEnabled`, so they only
                    // change once the view model's flow reflects the toggle.
                    Text("Limitador", color = if (limiterEnabled) cyanNeon else blueMuted, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp))
                    Spacer(Modifier.width(6.dp))
                    // `scale` only shrinks how the switch is drawn; its layout still takes full
                    // switch size in the row.
                    Switch(
                        checked = limiterEnabled,
                        onCheckedChange = { viewModel.setLimiterEnabled(it) },
                        modifier = Modifier.scale(0.8f),
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = cyanNeon,
                            checkedTrackColor = Color(0x4400F2FE),
                            uncheckedThumbColor = blueMuted,
                            uncheckedTrackColor = surfaceDark
                        )
                    )
                }
            }

            Spacer(Modifier.height(6.dp))

            // Frequency Columns with Sliders
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .horizontalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // One column is built per gain value, and its list index is the key that
                // `setEqBand` later receives. A list shorter or longer than 21 changes the number
                // of columns with no other check.
                bands.forEachIndexed { index, gain ->
                    val isNonZero = abs(gain) > 0.1f

                    // The gain label uses `toInt`, which truncates toward zero, so 2.7 shows
                    // "+2dB" and −0.6 shows "0dB", even though a gain of −0.6 already switches the
                    // column to its highlighted style.
                    Column(
                        modifier = Modifier
                            .width(46.dp)
                            .fillMaxHeight(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Value display
                        Text(
                            text = "${if (gain > 0) "+" else ""}${gain.toInt()}dB",
                            color = if (isNonZero) cyanNeon else blueMuted,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                            fontWeight = if (isNonZero) FontWeight.Bold else FontWeight.Normal
                        )

                        Spacer(Modifier.height(4.dp))

                        // Vertical Slider rotated to 270 degrees
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .width(38.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .border(
                                    width = 1.dp,
                                    color = Color(if (isNonZero) 0x4400F2FE else 0x1FFFFFFF),
                                    shape = RoundedCornerShape(12.dp)
                                )
                                .background(
                                    if (isNonZero) Brush.verticalGradient(listOf(Color(0x1800F2FE), Color(0x0A00F2FE)))
                                    else Brush.verticalGradient(listOf(Color(0x0CFFFFFF), Color(0x04FFFFFF)))
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The slider reports every drag step straight to `setEqBand`, and its
                            // thumb only moves when the new gain comes back through `eqBands`.
                            Slider(
                                value = gain,
                                onValueChange = { newVal ->
                                    viewModel.setEqBand(index, newVal)
                                },
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .graphicsLayer {
                                        // A 270° turn makes the slider's left (minimum) end the
                                        // bottom, so −12 dB sits low and +12 dB high, the same
                                        // direction as the curve above.
                                        rotationZ = 270f
                                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                                    }
                                    // Measured with width and height swapped and placed centred,
                                    // so once rotated the track runs the box's full height.
                                    .layout { measurable, constraints ->
                                        val placeable = measurable.measure(
                                            Constraints(constraints.minHeight, constraints.maxHeight, constraints.minWidth, constraints.maxWidth)
                                        )
                                        // Worked example: in a 38 × 200 px box the slider is
                                        // measured at 200 × 38 and reports itself as 38 × 200. It
                                        // is then placed at (−81, 81), so its centre lines up with
                                        // the box centre before rotation.
                                        layout(placeable.height, placeable.width) {
                                            placeable.place((placeable.height - placeable.width) / 2, (placeable.width - placeable.height) / 2)
                                        }
                                    },
                                valueRange = -12f..12f,
                                colors = SliderDefaults.colors(
                                    thumbColor = cyanNeon,
                                    activeTrackColor = cyanNeon,
                                    inactiveTrackColor = Color(0x3300F2FE)
                                )
                            )
                        }

                        // The frequency label below uses the bounds-checked lookup, so bands
                        // beyond the 21 labels show their index, and a column is highlighted when
                        // its gain is more than 0.1 dB from zero.
                        Spacer(Modifier.height(6.dp))

                        // Freq Text label
                        Text(
                            text = if (index >= 0 && index < frequencies.size) frequencies[index] else index.toString(),
                            color = if (isNonZero) cyanNeon else textPrimary,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }
        }
    }
}
