/*
 * The two background stops of the legacy Crystal shell's dark glass gradient (favourites screen);
 * the other legacy colours stand in CrystalTheme.kt.
 */
package com.example.beatmonkey.crystal.ui.theme

import androidx.compose.ui.graphics.Color

val glassBackgroundStart = Color(0xFF14141C)
val glassBackgroundEnd = Color(0xFF060608)
