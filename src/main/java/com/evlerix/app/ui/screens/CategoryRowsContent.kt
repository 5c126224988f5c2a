/*
 * Lays out genre tiles in rows of two within a single lazy list item. The object keeps the
 * category list and click callback from construction and is then called with the item scope. Each
 * tap hands only the tile's query string to the callback, not the whole category. Tiles in a row
 * split its width equally through weights, and each tile paints its own gradient from the
 * category.
 */
package com.evlerix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders a 2-column grid of genre category cards. Each tile shows the
 * genre name on a horizontal gradient and calls [onCategoryClick] with
 * that genre's query when tapped.
 */
internal class CategoryRowsContent(
    private val categories: List<GenreCategory>,
    private val onCategoryClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 24dp bottom padding separates the grid from whatever follows it in the list, and
        // rows are spaced 10dp apart vertically.
        Column(
            modifier = Modifier.padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // chunked(2) pairs the categories in order, so five categories give rows of 2, 2 and
            // 1, and an empty list draws only the padded empty column.
            categories.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each tile takes weight 1f in its row, so a lone tile in a final odd row
                    // stretches to the full width instead of half.
                    row.forEach { cat ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(84.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Brush.horizontalGradient(cat.gradient))
                                .clickable { onCategoryClick(cat.query) }
                                .padding(12.dp),
                            contentAlignment = Alignment.BottomStart,
                        ) {
                            // The text is forced to white, bold and 15sp over the gradient,
                            // replacing the theme's titleLarge color and size while keeping its
                            // other attributes.
                            androidx.compose.material3.Text(
                                text = cat.name,
                                style = MaterialTheme.typography.titleLarge.copy(
                                    color = androidx.compose.ui.graphics.Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
