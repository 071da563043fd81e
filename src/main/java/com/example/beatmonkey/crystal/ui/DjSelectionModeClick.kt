/*
 * Handles a click on a DJ in a shared selection. The first click enters selection mode with only
 * that DJ selected. Later clicks move the DJ in or out of the set.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.MutableState

import com.example.beatmonkey.crystal.data.DJSummary

internal class DjSelectionModeClick(
    val dj: DJSummary,
    val isSelected: Boolean,
    val isSelectionMode: MutableState<Boolean>,
    val selectedDjs: MutableState<Set<DJSummary>>) : Function0<Unit>{

    override fun invoke() {
        if (!isSelectionMode.value) {
            isSelectionMode.value = true
            // Entering selection mode replaces any earlier selection instead of adding to it.
            selectedDjs.value = setOf(dj)
        } else {
            val cur = selectedDjs.value
            val next = if (isSelected) {
                // The isSelected value captured at construction picks the branch, and removal
                // drops every entry that matches by id or by name.
                cur.filterNot { it.isSameAs(dj) }.toSet()
            } else {
                cur + dj
            }
            selectedDjs.value = next
        }
    }

    // Same DJ if both have the same non-blank id, or if the names match
    fun DJSummary.isSameAs(other: DJSummary): Boolean {
        val thisId = id.takeIf { it.isNotBlank() }
        val otherId = other.id.takeIf { it.isNotBlank() }
        // For example, ids "a" and "b" with the same dj_name still count as the same DJ.
        return thisId != null && otherId != null && thisId == otherId || dj_name == other.dj_name
    }
}
