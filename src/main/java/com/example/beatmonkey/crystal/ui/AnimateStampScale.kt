/*
 * Scales the stamp to 1 in 260 ms; when launched from runStampSequence it runs alongside the 240
 * ms alpha fade.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

// Stamp scale settles at 1.0; the easing curve gives a slight overshoot
suspend fun animateStampScale(stampScale: Animatable<Float, AnimationVector1D>) {
    // The eased progress peaks at about 1.0125, so a stamp that starts at scale 0.5 tops out near
    // 1.006 before landing on 1.
    stampScale.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 260,
            easing =
                CubicBezierEasing(
                    0.18f,
                    1.2f,
                    0.32f,
                    1f
                )
        )
    )
}
