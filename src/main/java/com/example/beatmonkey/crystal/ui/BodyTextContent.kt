/*
 * Shows a fixed sample-link string in the faint ink3 color, using the theme's body text style.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class BodyTextContent(
    private val colors: WhiteLabelColors,
) {
    /**
     * The string is hard-coded rather than read from resources.
     */
    @Composable
    operator fun invoke() {
        Text(
            "https://... (YouTube of SoundCloud)",
            color = colors.ink3,
            style = WLType.body
        )
    }
}
