/*
 * Captures a LivesetViewModel, a Context, three MutableState and two MutableLongState values as a
 * function of a DisposableEffectScope. Invoke passes them in field order, then the scope, to one
 * function and returns its result.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class MainScreenControllerEffect(
    val viewModel: LivesetViewModel,
    val context: Context,
    val mediaController: MutableState<*>,
    val pendingSwitchQueue: MutableState<*>,
    val currentPositionMs: MutableLongState,
    val totalDurationMs: MutableLongState,
    val listenAccumulator: MutableState<*>
) : Function1<DisposableEffectScope, Any?> {
    override fun invoke(scope: DisposableEffectScope): Any? {
        return connectMediaController(this.viewModel, this.context, this.mediaController, this.pendingSwitchQueue, this.currentPositionMs, this.totalDurationMs, this.listenAccumulator, scope)
    }
}
