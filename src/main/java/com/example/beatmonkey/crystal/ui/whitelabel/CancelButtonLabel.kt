/*
 * Row-scoped button content that shows the localized cancel label in the theme's ink2 color.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class CancelButtonLabel(
    private val colors: WhiteLabelColors
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = stringResource(R.string.wl_set_add_tl_cancel),
            color = colors.ink2
        )
    }
}
