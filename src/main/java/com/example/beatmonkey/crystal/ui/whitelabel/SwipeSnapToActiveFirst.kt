/*
 * Coroutine block that jumps offsetX straight to the stored active offset without animating. It
 * reads activeOffset.element only when it runs, so the latest written value is used.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

private class SwipeSnapToActiveFirst(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val activeOffset: Ref.FloatRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = offsetX.snapTo(activeOffset.element)
}
