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
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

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

// The text of a DJ card chip (events); genre chips dim the extra genres.
@Composable
internal fun CrystalDJCardLabel(label: String) {
    Text(label, color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
}

@Composable
internal fun CrystalDJCardGenreLabel(isExtra: Boolean, label: String) {
    Text(
        label,
        color = if (isExtra) Color.White.copy(alpha = 0.7f) else Color.White,
        fontSize = 11.sp,
        fontWeight = if (isExtra) FontWeight.Normal else FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
