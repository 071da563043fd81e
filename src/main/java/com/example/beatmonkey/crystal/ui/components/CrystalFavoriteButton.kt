/*
 * Draws a round favourite toggle whose fill, ring, glow and icon follow isFavorite. The caller
 * owns the state: a tap only calls onToggleFavorite, and the colours animate once the caller
 * passes the new value back.
 */
package com.example.beatmonkey.crystal.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.theme.CrystalCyan
import com.example.beatmonkey.crystal.ui.theme.GlassWhiteMuted

/**
 * The glow halo is derived from size, so the default 40.dp gives a 28.dp halo.
 */
@Composable
fun CrystalFavoriteButton(
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconSize: Dp = 22.dp
) {
    // Smooth color transition
    val bgColor by animateColorAsState(
        targetValue = if (isFavorite) CrystalCyan.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.08f),
        animationSpec = tween(300),
        label = "favBg"
    )

    // Uses the same 300 ms tween as the fill, so ring and background fade in step.
    val borderColor by animateColorAsState(
        targetValue = if (isFavorite) CrystalCyan.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.25f),
        animationSpec = tween(300),
        label = "favBorder"
    )

    val tint by animateColorAsState(
        targetValue = if (isFavorite) CrystalCyan else GlassWhiteMuted,
        animationSpec = tween(300),
        label = "favTint"
    )

    // Clipping to CircleShape before background and clickable keeps the fill and touch ripple
    // inside the circle, not the square bounds.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(bgColor)
            .border(1.2.dp, borderColor, CircleShape)
            .clickable { onToggleFavorite() },
        contentAlignment = Alignment.Center
    ) {
        // Glow effect when active
        if (isFavorite) {
            // Declared before the Icon, so the blurred disc sits beneath it; it is removed, not
            // faded, when isFavorite is false.
            Box(
                modifier = Modifier
                    .size(size * 0.7f)
                    .blur(6.dp)
                    .background(CrystalCyan.copy(alpha = 0.6f), CircleShape)
            )
        }

        // With Color.Unspecified the drawable keeps its own colours; the drawable and spoken
        // description switch together with isFavorite.
        Icon(
            painter = painterResource(
                id = if (isFavorite)
                    R.drawable.ic_ape_fav_filled
                else
                    R.drawable.ic_ape_fav_outline
            ),
            contentDescription = if (isFavorite)
                "Verwijder van favorieten"
            else
                "Voeg toe aan favorieten",
            modifier = Modifier.size(iconSize),
            tint = Color.Unspecified
        )
    }
}
