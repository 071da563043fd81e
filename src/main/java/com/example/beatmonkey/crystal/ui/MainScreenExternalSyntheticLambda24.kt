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

class MainScreenExternalSyntheticLambda24(
    val `f$0`: LivesetViewModel,
    val `f$1`: Context,
    val `f$2`: MutableState<*>,
    val `f$3`: MutableState<*>,
    val `f$4`: MutableLongState,
    val `f$5`: MutableLongState,
    val `f$6`: MutableState<*>
) : Function1<DisposableEffectScope, Any?> {
    override fun invoke(obj: DisposableEffectScope): Any? {
        return `$r8$lambda$IZYFN08Ht_1PQShlj0lNsXmyM6I`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, obj)
    }
}
