/*
 * Draws a rounded Material surface with a border, defaulting to the theme's card background and
 * glass border colors, and places the caller's content in a box inside it.
 */
package com.evlerix.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.evlerix.app.ui.theme.cardBackground
import com.evlerix.app.ui.theme.glassBorder

@Composable
public fun GlassCard(
	modifier: Modifier = Modifier,
	cornerRadius: Dp = 16.dp,
	backgroundColor: Color = cardBackground,
	borderColor: Color = glassBorder,
	borderWidth: Dp = 1.dp,
	content: @Composable BoxScope.() -> Unit
) {
	Surface(
		modifier = modifier,
		shape = RoundedCornerShape(cornerRadius),
		color = backgroundColor,
		border = BorderStroke(borderWidth, borderColor)
	) {
		// Content runs in BoxScope, so children stack and may align themselves; any without their
		// own alignment sit at the top-start corner.
		Box(contentAlignment = Alignment.TopStart, content = content)
	}
}
