/*
 * Draws the muted, bold cancel label for the DJ merge dialog; as a RowScope extension, it can only
 * be placed inside a Row, such as a button's content.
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
fun RowScope.MergeCancelLabel(colors: WhiteLabelColors) {
    Text(
        stringResource(R.string.wl_cat_djs_merge_cancel),
        color = colors.ink2,
        style = WLType.bodyBold,
    )
}
