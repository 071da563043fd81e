/*
 * Fixed White Label measures shared by the shell: paddings, touch targets, the crate sleeve, the
 * mini deck and tab bar heights, and the hot-cue colours (cue letters A, B, C, ... take them in turn).
 */
package com.example.beatmonkey.crystal.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object WL {
    val screenPadding: Dp = 20.dp
    /** Material's minimum touch target. */
    val touchMin: Dp = 48.dp
    val sleeveSize: Dp = 240.dp
    val deckHeight: Dp = 64.dp
    val tabBarHeight: Dp = 64.dp

    /** Index 2 (yellow) is the light one that takes dark text. */
    val cue: List<Color> = listOf(
        Color(0xFFFF3D7F),
        Color(0xFF2B4BFF),
        Color(0xFFFFD23F),
        Color(0xFF19B36B),
        Color(0xFF8B3DFF),
    )
}
