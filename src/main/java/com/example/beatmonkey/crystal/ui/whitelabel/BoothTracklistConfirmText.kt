/*
 * Supplies the replace-tracklist confirm label as a RowScope lambda, so it fits a button's content
 * slot directly.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * The colour comes from the given palette, and the string resolves during composition through
 * stringResource.
 */
internal fun boothTracklistConfirmText(dialogColors: WhiteLabelColors): @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.wl_set_add_tl_confirm), color = dialogColors.pinkText, style = WLType.bodyBold)
}
