/*
 * Picks the download button's icon from two flags: a pink spinner while a download runs, a check
 * once the set is offline, and otherwise a download arrow. All three are drawn at 22dp.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class SetDetailDownloadIconContent(
    private val isDownloading: Boolean,
    private val colors: WhiteLabelColors,
    private val isOffline: Boolean,
) {
    @Composable
    fun Content() {
        // The checks run in order, so isDownloading wins. If both flags are true, the spinner
        // shows and the check does not. Only when both are false does the arrow appear.
        if (isDownloading) {
            // The spinner matches the icons' 22dp size, so switching states does not change the
            // button's footprint.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = colors.pink,
                strokeWidth = 2.5.dp,
            )
        } else if (isOffline) {
            // The check is tinted onInk while the arrow below uses ink. The offline state is
            // therefore the only one drawn in the onInk color.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.onInk,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Download,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.ink,
            )
        }
    }
}
