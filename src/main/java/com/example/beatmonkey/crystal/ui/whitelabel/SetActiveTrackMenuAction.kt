/*
 * Click callback that writes its row into activeTrackMenuRowState, replacing any row stored there
 * before.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableState

/**
 * Записать строку как активную для меню трека.
 */
internal class SetActiveTrackMenuAction(
    private val row: SetTrackRowModel,
    private val activeTrackMenuRowState: MutableState<SetTrackRowModel?>,
) : () -> Unit {
    override fun invoke() {
        activeTrackMenuRowState.value = row
    }
}
