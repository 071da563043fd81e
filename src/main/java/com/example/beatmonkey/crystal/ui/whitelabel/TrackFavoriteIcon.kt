/*
 * Draws the favorite heart for a track row at 20 dp. The heart is filled when isFavoriteMoment is
 * true and outlined otherwise, and the spoken description follows the same flag.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

internal class TrackFavoriteIcon(
    private val isFavoriteMoment: Boolean,
    private val row: SetTrackRowModel,
    private val colors: WhiteLabelColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        // The tint also depends on row.isCurrent, so the current track's heart can be colored
        // apart from other rows. Both inputs are resolved by resolveTrackRowFavoriteIconTint.
        Icon(
            imageVector = if (isFavoriteMoment) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription =
                if (isFavoriteMoment) {
                    stringResource(id = R.string.wl_set_tl_fav_track_remove_cd)
                } else {
                    stringResource(id = R.string.wl_set_tl_fav_track_add_cd)
                },
            modifier = Modifier.size(20.dp),
            tint = resolveTrackRowFavoriteIconTint(isFavoriteMoment, row.isCurrent, colors),
        )
    }
}
