/*
 * Adds a drag delta to the offset and snaps it inside plus or minus the limit: 100 plus 40 with
 * limit 120 gives 120.
 */
package com.example.beatmonkey.crystal.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsetWithinLimit(
    offsetX: Animatable<Float, AnimationVector1D>,
    delta: Float,
    maxDragLimitPx: Float
) {
    val newTarget = (offsetX.value + delta).coerceIn(-maxDragLimitPx, maxDragLimitPx)
    offsetX.snapTo(newTarget)
}
