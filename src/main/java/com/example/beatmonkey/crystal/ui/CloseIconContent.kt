/*
 * Renders the material Close icon at 17 dp in the theme's ink color with a fixed screen-reader
 * label, matching DoneAllIconContent in size and tint.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class CloseIconContent(
    private val colors: WhiteLabelColors,
) {
    /**
     * Reads colors on every composition, so the tint always comes from the WhiteLabelColors the
     * instance was built with.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Sluiten",
            modifier = Modifier.size(17.dp),
            tint = colors.ink
        )
    }
}
