/*
 * Renders the material ContentPaste icon at 18 dp in the theme's ink color with a fixed label;
 * PasteButtonContent shows it while the input is empty.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class ContentPasteIconContent(
    private val colors: WhiteLabelColors,
) {
    @Composable
    operator fun invoke() {
        // Uses the same 18 dp as the Clear icon, so the icon keeps its size when the paste button
        // swaps between the two.
        Icon(
            Icons.Default.ContentPaste,
            "Plakken",
            Modifier.size(18.dp),
            colors.ink
        )
    }
}
