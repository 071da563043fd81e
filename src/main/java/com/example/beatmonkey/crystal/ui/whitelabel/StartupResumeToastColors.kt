/*
 * Groups four Compose Color values; as a data class it has value-based equality and copy().
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.ui.graphics.Color

data class StartupResumeToastColors(
    val container: Color,
    val border: Color,
    val message: Color,
    val action: Color,
)
