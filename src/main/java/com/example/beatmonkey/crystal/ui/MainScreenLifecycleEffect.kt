/*
 * Captures a LifecycleOwner, a LivesetViewModel, a Context, two MutableState values and one
 * MutableLongState as a function of a DisposableEffectScope. Invoke forwards them in field order,
 * scope last, and returns that call's result.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

class MainScreenLifecycleEffect(
    val lifecycleOwner: LifecycleOwner,
    val viewModel: LivesetViewModel,
    val context: Context,
    val mediaController: MutableState<*>,
    val currentPositionMs: MutableLongState,
    val listenAccumulator: MutableState<*>
) : Function1<DisposableEffectScope, Any?> {
    override fun invoke(scope: DisposableEffectScope): Any? {
        return observeMainScreenLifecycle(this.lifecycleOwner, this.viewModel, this.context, this.mediaController, this.currentPositionMs, this.listenAccumulator, scope)
    }
}
