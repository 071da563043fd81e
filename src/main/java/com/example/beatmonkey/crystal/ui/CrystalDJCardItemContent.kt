/*
 * Renders one lazy-list entry as a translucent white rounded card with a label. The list passes an
 * index, and the card takes its text from the held string list.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class CrystalDJCardItemContent(val items: List<String>) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, because an out-of-range index throws instead of drawing
        // an empty card.
        val allGenres = items[index]
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = Color.White.copy(alpha = 0.12f),
            border = BorderStroke(0.8.dp, Color.White.copy(alpha = 0.3f)),
            content = {
                CrystalDJCardLabel(
                    label = allGenres,
                )
            },
        )
    }
}
