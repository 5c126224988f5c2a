/*
 * Draws the recommendations refresh control in cyanNeon. It shows an 18dp refresh icon, or a 16dp
 * spinner while the loading state is true.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evlerix.app.ui.theme.cyanNeon

internal class RecommendationRefreshIcon(val isLoadingRecs: State<Boolean>)

@Composable
internal operator fun RecommendationRefreshIcon.invoke() {
                /**
                 * Reading isLoadingRecs.value here makes this composable recompose when the state
                 * flips, so the spinner and the icon swap without any other wiring.
                 */
                if (isLoadingRecs.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = cyanNeon, strokeWidth = 2.dp)
                else Icon(imageVector = Icons.Default.Refresh, contentDescription = "Renovar recomendaciones", modifier = Modifier.size(18.dp), tint = cyanNeon)
            }
