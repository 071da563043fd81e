package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.ui.graphics.Color

/** Resolved appearance for a White Label favorite heart. */
internal data class WhiteLabelFavoriteIconSpec(
    val kind: WhiteLabelFavoriteIconKind,
    val tint: Color,
)
