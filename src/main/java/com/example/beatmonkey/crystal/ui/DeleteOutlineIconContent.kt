/*
 * Renders the material DeleteOutline icon at 17 dp with a fixed screen-reader label, tinted ink2
 * instead of the ink used by the DoneAll and Close icons.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class DeleteOutlineIconContent(
    private val colors: WhiteLabelColors,
) {
    /**
     * Only draws the icon and has no click handler of its own.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = "Alles wissen",
            modifier = Modifier.size(17.dp),
            tint = colors.ink2
        )
    }
}
