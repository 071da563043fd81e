/*
 * Shows the favorite icon at 22dp for the set action button surface, filled or not according to
 * isInBag.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SetDetailFavoriteIconContent(
    private val isInBag: Boolean,
) {
    @Composable
    fun Content() {
        // The arguments are positional, so their order must follow WhiteLabelFavoriteIcon's
        // parameter list.
        WhiteLabelFavoriteIcon(
            isInBag,
            WhiteLabelFavoriteSurface.SET_ACTION_BUTTON,
            null,
            Modifier.size(22.dp),
        )
    }
}
