/*
 * Builds a single dark Material 3 color scheme from the palette and provides it, with Typography,
 * to the wrapped content.
 */
package com.evlerix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Slots not named here keep darkColorScheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = CyanNeon,
    onPrimary = BgDeep,
    secondary = CyanBright,
    onSecondary = BgDeep,
    tertiary = BlueBrand,
    background = BgDeep,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary
)

@Composable
fun EvlerixTheme(
    content: @Composable () -> Unit
) {
    // The dark scheme applies whatever the system setting is.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
