/*
 * Renders the material DoneAll icon at a fixed 17 dp, tinted with the theme's ink color and given
 * a fixed screen-reader label.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class DoneAllIconContent(
    private val colors: WhiteLabelColors,
) {
    /**
     * The operator invoke lets callers draw it as instance(), so it must be called inside an
     * active composition.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.DoneAll,
            contentDescription = "Alles gelezen",
            modifier = Modifier.size(17.dp),
            tint = colors.ink
        )
    }
}
