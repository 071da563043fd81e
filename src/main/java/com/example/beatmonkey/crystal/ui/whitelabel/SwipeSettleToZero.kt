/*
 * Springs offsetX back to 0 at stiffness 400 with default damping. The call suspends until the
 * offset settles, and a newer animation or snap on offsetX cancels it.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

import kotlinx.coroutines.CoroutineScope

private class SwipeSettleToZero(
    private val offsetX: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        offsetX.animateTo(
            targetValue = 0f,
            animationSpec = spring(stiffness = 400f),
        )
    }
}
