/*
 * Returned from a DisposableEffect after an observer is added, so that leaving composition
 * unregisters it. The owner must be the one the observer was added to.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Compose [DisposableEffectResult] that removes [observer] from the lifecycle of
 * [lifecycleOwner] when the enclosing effect is disposed.
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
