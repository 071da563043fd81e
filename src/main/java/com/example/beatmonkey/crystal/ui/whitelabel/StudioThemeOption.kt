/*
 * Holds one selectable studio theme, pairing its id and labels with a WhiteLabelColors palette.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

data class StudioThemeOption(
    val id: Int,
    val name: String,
    val subtitle: String,
    val palette: WhiteLabelColors,
)
