/*
 * Instantly moves offsetX to activeOffset.element with no animation. The FloatRef is read only
 * when the block runs, so writes made before launch take effect.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

private class SwipeSnapToActiveSecond(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val activeOffset: Ref.FloatRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = offsetX.snapTo(activeOffset.element)
}
