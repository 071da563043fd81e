/*
 * Colours, spacing and shapes of the legacy Crystal shell (dark glass look): cyan and pink accents,
 * white at falling opacities for text, and a cyan-to-pink prism border.
 */
package com.example.beatmonkey.crystal.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val crystalCyan = Color(0xFF00E5FF)
val crystalPink = Color(0xFFFF4FD8)
val glassWhitePrimary = Color.White.copy(alpha = 0.92f)
val glassWhiteSecondary = Color.White.copy(alpha = 0.70f)
val glassWhiteTertiary = Color.White.copy(alpha = 0.50f)
val glassWhiteMuted = Color.White.copy(alpha = 0.38f)
val Neutral800 = Color(0xFF1F1F24)
val prismBorderGradient = Brush.linearGradient(listOf(crystalCyan, crystalPink))

@get:JvmName("getCrystalCyanAlias") val CrystalCyan get() = crystalCyan
@get:JvmName("getCrystalPinkAlias") val CrystalPink get() = crystalPink
@get:JvmName("getGlassWhiteSecondaryAlias") val GlassWhiteSecondary get() = glassWhiteSecondary
@get:JvmName("getGlassWhiteMutedAlias") val GlassWhiteMuted get() = glassWhiteMuted

object Spacing {
    val sm: Dp = 8.dp
    val xxl: Dp = 24.dp
    val xxxl: Dp = 32.dp
}

object Shapes {
    val Cards: Shape = RoundedCornerShape(20.dp)
}
