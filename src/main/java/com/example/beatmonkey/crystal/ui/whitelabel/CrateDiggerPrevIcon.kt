/*
 * Draws the previous-record arrow as a Material up-arrow icon, tinted with the theme's boothInk
 * colour and described for accessibility by the caller-supplied prevCd text.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * Up-arrow icon for the previous record, tinted with the booth ink colour and
 * described by [prevCd].
 */
@Composable
internal fun CrateDiggerPrevIcon(
    prevCd: String,
    colors: WhiteLabelColors,
) {
    Icon(
        imageVector = Icons.Filled.KeyboardArrowUp,
        contentDescription = prevCd,
        tint = colors.boothInk,
    )
}
