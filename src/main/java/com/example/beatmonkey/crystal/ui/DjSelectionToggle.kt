/*
 * Toggles one DJ in a shared selection set when invoked. The isSelected value fixed at
 * construction, not the set's current contents, decides whether the DJ is removed or added.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.MutableState

import com.example.beatmonkey.crystal.data.DJSummary

internal class DjSelectionToggle(
    val isSelected: Boolean,
    val dj: DJSummary,
    val selectedDjs: MutableState<Set<DJSummary>>) : Function0<Unit>{

    override fun invoke() {
        val cur = selectedDjs.value
        val next = if (isSelected) {
            // Removal uses isSameAs, so any entry with a matching id or name is dropped, while
            // addition relies on plain Set equality.
            cur.filterNot { it.isSameAs(dj) }.toSet()
        } else {
            cur + dj
        }
        selectedDjs.value = next
    }

    // Same DJ if both have the same non-blank id, or if the names match
    fun DJSummary.isSameAs(other: DJSummary): Boolean {
        val thisId = id.takeIf { it.isNotBlank() }
        val otherId = other.id.takeIf { it.isNotBlank() }
        // Because && binds tighter than ||, matching names alone are enough even when both ids are
        // non-blank and differ.
        return thisId != null && otherId != null && thisId == otherId || dj_name == other.dj_name
    }
}
