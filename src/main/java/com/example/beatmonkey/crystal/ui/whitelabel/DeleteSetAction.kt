/*
 * Marks a set as pending deletion by writing it into shared state, and nothing is deleted here.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableState

import com.example.beatmonkey.crystal.data.LivesetItem

internal class DeleteSetAction(
    private val set: LivesetItem,
    private val pendingDeleteSet: MutableState<LivesetItem?>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteSet.value = set
    }
}
