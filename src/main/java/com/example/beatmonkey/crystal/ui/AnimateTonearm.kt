/*
 * Waits one second, then swings the tonearm value to 4 over one second with FastOutSlowIn easing,
 * returning about two seconds after the call.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun animateTonearm(tonearmAngle: Animatable<Float, AnimationVector1D>) {
    // This delay is cancellable, so cancelling the coroutine here skips the swing entirely.
    delay(1000)
    tonearmAngle.animateTo(
        targetValue = 4f,
        animationSpec = tween(
            durationMillis = 1000,
            easing =
                FastOutSlowInEasing
        )
    )
}
