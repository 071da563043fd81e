/*
 * A click-handler object that captures the scope, the share inputs and a MutableState<Boolean>.
 * When it is invoked, it hands all of them unchanged to shareClick.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.LivesetItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ShareClick(
    private val scope: CoroutineScope,
    private val viewModel: LivesetViewModel?,
    private val currentSet: LivesetItem,
    private val currentSecs: Long,
    private val context: Context,
    private val timeStr: String,
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        shareClick(scope, viewModel, currentSet, currentSecs, context, timeStr, state)
    }
}

// Closes the share dialog and shares the set from the given second.
internal fun shareClick(
    scope: CoroutineScope,
    viewModel: LivesetViewModel?,
    currentSet: LivesetItem,
    currentSecs: Long,
    context: Context,
    timeStr: String,
    state: MutableState<Boolean>,
) {
    state.value = false
    scope.launch { shareWithTime(viewModel, currentSet, currentSecs, context, timeStr) }
}
