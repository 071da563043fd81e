/*
 * Detaches the stored observer from the owner's lifecycle when the effect is disposed, so it no
 * longer receives lifecycle events.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Observer aus LifecycleOwner entfernen. */
private class MainScreenLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
