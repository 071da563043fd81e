/*
 * Renders one genre chip in a lazy list, styled by whether the genre counts as extra. The fill,
 * the border and the label all follow one flag computed from the three lists. A genre that appears
 * in both extraGenres and primaryGenres is therefore drawn as an ordinary chip.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.ui.theme.crystalPink

class CrystalDJCardGenreItemContent(
    val items: List<String>,
    val extraGenres: List<String>,
    val primaryGenres: List<String>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val genre = items[index]
        // Genres that only appear in the extra list are highlighted in pink
        val isExtra = genre in extraGenres && genre !in primaryGenres
        val shape = RoundedCornerShape(8.dp)
        // A genre found only in extraGenres gets a pink fill at 20% alpha, and every other genre
        // gets a fixed dark fill.
        val color = if (isExtra) crystalPink.copy(alpha = 0.2f) else Color(0xFF0F3460)
        // Extra chips get a pink border at 40% alpha, and others get cyan at 30%; the trailing
        // copy applies only to the cyan branch.
        val border = BorderStroke(
            width = 0.8.dp,
            color = (if (isExtra) crystalPink.copy(alpha = 0.4f) else Color(0xFF00E5FF)
                .copy(alpha = 0.3f) ),
        )
        Surface(
            shape = shape,
            color = color,
            border = border,
            content = {
                CrystalDJCardGenreLabel(
                    isExtra = isExtra,
                    label = genre,
                )
            },
        )
    }
}
