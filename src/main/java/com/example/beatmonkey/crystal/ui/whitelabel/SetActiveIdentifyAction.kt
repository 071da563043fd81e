/*
 * Click callback that writes its row into the shared activeIdentifyRowState, replacing any row
 * stored there before.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableState

/**
 * Записать строку как «активную» для идентификации.
 */
internal class SetActiveIdentifyAction(
    private val row: SetTrackRowModel,
    private val activeIdentifyRowState: MutableState<SetTrackRowModel?>,
) : () -> Unit {
    override fun invoke() {
        activeIdentifyRowState.value = row
    }
}
