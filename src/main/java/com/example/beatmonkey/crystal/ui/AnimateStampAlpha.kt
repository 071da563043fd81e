/*
 * Fades the stamp alpha to 1 over 240 ms with tween's default easing and no delay of its own.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateStampAlpha(stampAlpha: Animatable<Float, AnimationVector1D>) {
    // The start time comes from runStampSequence, which waits 2200 ms before launching this.
    stampAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 240
        )
    )
}
