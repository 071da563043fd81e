/*
 * Waits 2200 ms, then starts the stamp fade and scale as two child coroutines so that both run at
 * once.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.runStampSequence(
    stampAlpha: Animatable<Float, AnimationVector1D>,
    stampScale: Animatable<Float, AnimationVector1D>
) {
    delay(2200)
    // launch returns at once, so this function returns right after the delay, while the animations
    // continue in the receiver scope.
    launch { animateStampAlpha(stampAlpha) }
    launch { animateStampScale(stampScale) }
}
