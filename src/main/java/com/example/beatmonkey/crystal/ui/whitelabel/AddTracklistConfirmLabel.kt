/*
 * Draws the confirmation text for adding a tracklist in the bold body style.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class AddTracklistConfirmLabel(
    private val colors: WhiteLabelColors,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The color comes from the passed WhiteLabelColors rather than a fixed value, so the text
        // follows whichever palette the caller supplies.
        Text(
            text = stringResource(R.string.wl_set_add_tl_confirm),
            color = colors.pinkText,
            style = WLType.bodyBold,
        )
    }
}
