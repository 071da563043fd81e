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

class MainScreenExternalSyntheticLambda25(
    val `f$0`: LifecycleOwner,
    val `f$1`: LivesetViewModel,
    val `f$2`: Context,
    val `f$3`: MutableState<*>,
    val `f$4`: MutableLongState,
    val `f$5`: MutableState<*>
) : Function1<DisposableEffectScope, Any?> {
    override fun invoke(obj: DisposableEffectScope): Any? {
        return `$r8$lambda$JQxLRfrJlhS3hqJ5h95xWTdXwG4`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, obj)
    }
}
