/*
 * Draws the cancel label in the secondary ink colour and body style, using the localized string
 * resource.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

@Composable
internal fun RowScope.SetDetailScreenCancelLabel(colors: WhiteLabelColors) {
    Text(
        stringResource(R.string.wl_set_add_tl_cancel),
        color = colors.ink2,
        style = WLType.body,
    )
}
