/*
 * A click-handler object that captures the scope, the share inputs and a MutableState<Boolean>.
 * When it is invoked, it hands all of them unchanged to shareClick.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.LivesetItem
import kotlinx.coroutines.CoroutineScope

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
