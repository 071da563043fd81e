/*
 * Renders the material Link icon at 20 dp, larger than the 17–18 dp icons elsewhere, tinted ink2.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class LinkIconContent(
    private val colors: WhiteLabelColors,
) {
    @Composable
    operator fun invoke() {
        // The second positional argument is a null contentDescription, which makes the icon
        // decorative so screen readers skip it.
        Icon(
            Icons.Default.Link,
            null,
            Modifier.size(20.dp),
            colors.ink2
        )
    }
}
