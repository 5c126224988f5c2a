package com.evlerix.app.ui.theme

import androidx.compose.ui.graphics.Color

// Names the screens import for the colours of Color.kt. In a file of their own: beside Color.kt's
// upper-case names in one file, the JVM getters clash (getBgDeep).
val bgDeep = BgDeep
val surfaceDark = SurfaceDark
val surfaceElevated = SurfaceElevated
val cardBackground = CardBackground
val cyanNeon = CyanNeon
val blueMuted = BlueMuted
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val glassBorder = GlassBorder
val glassBorderCyan = GlassBorderCyan
val glassSurface = GlassSurface
val navyGradientTop = NavyGradientTop
val navyGradientMid = NavyGradientMid
val navyGradientBottom = NavyGradientBottom

// Dark text on the white chips of Settings.
val glassBg = BgDeep
val BackgroundDeep = BgDeep
val BluePrimary = BlueBrand
val AccentOrange = Color(0xFFFF9F43)
