/*
 * Provides the collapse button's icon as a composable lambda that draws a 28 dp downward arrow
 * tinted with the palette's boothInk colour.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

// Arrow icon of the booth player's collapse button.
internal class BoothPlayerScreenCollapseIcon(private val colors: WhiteLabelColors) {

    /**
     * The content description comes from wl_booth_collapse_cd, so screen readers can announce the
     * button, and the lambda is created once per instance.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = stringResource(R.string.wl_booth_collapse_cd),
            modifier = Modifier.size(28.dp),
            tint = colors.boothInk
        )
    }
}
