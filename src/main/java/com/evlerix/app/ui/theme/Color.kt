/*
 * Fixed dark-theme colors; several feed EvlerixTheme's Material color scheme.
 */
package com.evlerix.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── Deep Blue + Neon Theme ──

val BgDeep = Color(0xFF05101E)
val BgDark = Color(0xFF0A182A)
val BgSheet = Color(0xFF071424)

val SurfaceDark = Color(0xFF0B1728)
val SurfaceElevated = Color(0xFF102238)

val CardBackground = Color(0x330D1B2E)

/**
 * Opaque white, the same value as TextPrimary; used as the scheme's primary.
 */
val CyanNeon = Color(0xFFFFFFFF)
val CyanBright = Color(0xFFE2E8F0)
val BlueBrand = Color(0xFF38BDF8)
val BlueMuted = Color(0xFF8EABC2)
val BlueSubtle = Color(0xFF6B869E)

val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFF8EABC2)
/**
 * Same color as BlueMuted and TextSecondary, but with a lower alpha byte.
 */
val TextMuted = Color(0x998EABC2)

val GlassBorder = Color(0x14FFFFFF)
val GlassBorderCyan = Color(0x22FFFFFF)
val GlassBorderSubtle = Color(0x1A8EABC2)

/**
 * The three gradient stops repeat BgDark, BgSheet and BgDeep, in that order.
 */
val NavyGradientTop = Color(0xFF0A182A)
val NavyGradientMid = Color(0xFF071424)
val NavyGradientBottom = Color(0xFF05101E)

val GlassSurface = Color(0x2B10243E)
val GlassPillBackground = Color(0x2B162C4A)
