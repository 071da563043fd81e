/*
 * Draws the share button's icon: a filled share glyph at 20dp, tinted with the theme's ink color.
 * It has no state and no click handling of its own.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class SetDetailShareIconContent(
    private val colors: WhiteLabelColors,
) {
    @Composable
    fun Content() {
        // It is 20dp, smaller than the 22dp favorite and download icons.
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.ink,
        )
    }
}
