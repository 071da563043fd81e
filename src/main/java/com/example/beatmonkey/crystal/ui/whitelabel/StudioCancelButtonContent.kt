/*
 * Draws the localized cancel label in the theme's ink2 color. The RowScope receiver lets it serve
 * as a button's content, and it handles no clicks itself.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * Content of the cancel text button in the add-tile dialog.
 */
@Composable
internal fun RowScope.StudioCancelButtonContent(colors: WhiteLabelColors) {
    Text(
        text = stringResource(R.string.wl_set_add_tl_cancel),
        color = colors.ink2,
    )
}
