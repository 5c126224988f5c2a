/*
 * Exposes a Material 3 Typography that uses every default text style.
 */
package com.evlerix.app.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
