/*
 * Supplies the row content of the identify dialog's cancel button as a reusable composable lambda.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

// Label of the cancel button in the identify dialog.
internal class BoothIdentifyDialogCancelLabel(private val colors: WhiteLabelColors) {

    /**
     * The lambda is built once per instance, takes its text from the wl_set_add_tl_cancel resource
     * and tints it with the palette's ink2 colour.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.wl_set_add_tl_cancel),
            color = colors.ink2
        )
    }
}
