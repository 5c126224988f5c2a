/*
 * Pairs a display name and gradient colors with a query string.
 */
package com.evlerix.app.ui.screens

import androidx.compose.ui.graphics.Color

data class GenreCategory(
    val name: String,
    val gradient: List<Color>,
    val query: String
)
