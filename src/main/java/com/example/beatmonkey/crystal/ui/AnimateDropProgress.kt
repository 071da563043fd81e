/*
 * Suspends while the given Animatable tweens to 1 over 750 ms; because the curve's second control
 * point has y 1.16, the value rises slightly past 1 before settling.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

suspend fun animateDropProgress(dropProgress: Animatable<Float, AnimationVector1D>) {
    // The tween runs from the Animatable's current value, so if it already sits at 1 nothing
    // visibly moves.
    dropProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 750,
            easing =
                CubicBezierEasing(
                    0.22f,
                    1.16f,
                    0.36f,
                    1f
                )
        )
    )
}
