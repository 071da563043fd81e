/*
 * Composes a single label that formats the row's displayTime into the play-from string resource.
 * It is invoked with a RowScope so it can fill a row slot.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.beatmonkey.crystal.R

internal class PlayFromTimeLabel(
    private val row: SetTrackRowModel,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(stringResource(R.string.wl_set_trk_play_from, row.displayTime))
    }
}
