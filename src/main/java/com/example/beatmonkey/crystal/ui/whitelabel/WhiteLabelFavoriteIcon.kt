/*
 * Picks a filled or outline heart and a tint for a favorite control, then draws it with a Material
 * Icon. The composable reads the palette from LocalWhiteLabelColors and passes it to the resolver,
 * which needs no composition to run. The resolver returns a spec, and the spec's kind is then
 * mapped to an image vector.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * Resolves the favorite heart geometry + tint for a surface.
 */
internal fun resolveWhiteLabelFavoriteIconSpec(
    isFavorite: Boolean,
    surface: WhiteLabelFavoriteSurface,
    palette: WhiteLabelColors,
): WhiteLabelFavoriteIconSpec {
    val kind = if (isFavorite) {
        WhiteLabelFavoriteIconKind.FILLED_HEART
    } else {
        WhiteLabelFavoriteIconKind.OUTLINE_HEART
    }
    // Each surface has its own pair of colors for favorited and not favorited. For example, BOOTH
    // gives pink when favorited and boothInk otherwise. The when is exhaustive, so a new surface
    // value will not compile until it gets a pair here.
    val tint = when (surface) {
        WhiteLabelFavoriteSurface.SET_ACTION_BUTTON -> {
            if (isFavorite) palette.onInk else palette.ink
        }
        WhiteLabelFavoriteSurface.BOOTH -> {
            if (isFavorite) palette.pink else palette.boothInk
        }
        WhiteLabelFavoriteSurface.RECORD_BAG_ROW -> {
            if (isFavorite) palette.pinkText else palette.ink2
        }
    }
    return WhiteLabelFavoriteIconSpec(kind = kind, tint = tint)
}

/**
 * Material filled vs outline heart for White Label favorite controls.
 */
@Composable
fun WhiteLabelFavoriteIcon(
    isFavorite: Boolean,
    surface: WhiteLabelFavoriteSurface,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    val spec = resolveWhiteLabelFavoriteIconSpec(
        isFavorite = isFavorite,
        surface = surface,
        palette = LocalWhiteLabelColors.current,
    )
    // The vector is chosen from the spec's kind, not from isFavorite directly, so the drawing
    // always follows the resolver.
    val imageVector = when (spec.kind) {
        WhiteLabelFavoriteIconKind.FILLED_HEART -> Icons.Filled.Favorite
        WhiteLabelFavoriteIconKind.OUTLINE_HEART -> Icons.Filled.FavoriteBorder
    }
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = spec.tint,
    )
}
