/*
 * Wraps BoothIdentifyDialog for one set and track row. Dismissing writes null into the shared
 * identifyRow holder, the same holder the tracklist sheet fills when a row is picked for
 * identification.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel

class BoothIdentifyDialogContent(
    private val currentSet: LivesetItem,
    private val row: SetTrackRowModel,
    private val viewModel: LivesetViewModel,
    private val identifyRow: MutableState<SetTrackRowModel?>,
) {
    @Composable
    fun Content() {
        BoothIdentifyDialog(
            item = currentSet,
            row = row,
            viewModel = viewModel,
            onDismiss = { identifyRow.value = null },
        )
    }
}
