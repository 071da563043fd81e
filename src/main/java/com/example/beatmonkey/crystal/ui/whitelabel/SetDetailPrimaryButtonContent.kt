/*
 * Lays out the content of the set detail screen's primary button: a 20dp icon, an 8dp gap, then a
 * one-line bold label in the theme's body style at 15sp. Content is an extension on RowScope, so
 * it can only be called from inside a Row, which places the three pieces side by side.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.beatmonkey.crystal.ui.theme.WLType

internal class SetDetailPrimaryButtonContent(
    private val primaryIcon: ImageVector,
    private val primaryLabel: String,
) {
    @Composable
    fun RowScope.Content() {
        // The icon has no content description, so the label next to it is the only text this
        // content carries.
        Icon(
            imageVector = primaryIcon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        // A label too long for the row is cut to one line and ends in an ellipsis, so the button
        // keeps a single-line height.
        Text(
            text = primaryLabel,
            style = WLType.bodyBold.copy(fontSize = 15.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
