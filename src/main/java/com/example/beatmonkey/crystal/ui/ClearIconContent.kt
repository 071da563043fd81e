/*
 * Renders the material Clear icon at 18 dp in ink2 with a fixed screen-reader label;
 * PasteButtonContent shows it while the input holds text.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class ClearIconContent(
    private val colors: WhiteLabelColors,
) {
    @Composable
    operator fun invoke() {
        // Arguments are positional, in the order vector, label, modifier, tint.
        Icon(
            Icons.Default.Clear,
            "Wissen",
            Modifier.size(18.dp),
            colors.ink2
        )
    }
}
