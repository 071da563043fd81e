/*
 * Holds for 1600 ms, then fades the wordmark alpha to fully opaque over 420 ms, so it finishes
 * roughly 2020 ms after the call.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateWordmarkAlpha(wordmarkAlpha: Animatable<Float, AnimationVector1D>) {
    delay(1600)
    // The caller is suspended for the whole wait and fade.
    wordmarkAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 420,
            easing =
                FastOutSlowInEasing
        )
    )
}
