/*
 * Renders one DJ card in a lazy list, reading the shared selectedDjs and isSelectionMode states to
 * decide how the card looks and wiring click handlers that write back to them. The caller owns
 * both MutableState objects, so a write here recomposes every item reading them. Items is indexed
 * directly, so index must lie within its bounds.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.DJSummary

class CrystalLibraryItemContent(private val items: List<DJSummary>, private val onDjClick: (DJSummary) -> Unit, private val selectedDjs: MutableState<Set<DJSummary>>, private val isSelectionMode: MutableState<Boolean>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dj = items[index]
        // A DJ counts as selected when both ids are non-blank and equal, or when the names match
        val isSelected = selectedDjs.value.any { it.id.isNotBlank() && dj.id.isNotBlank() && it.id == dj.id || it.dj_name == dj.dj_name }
        val currentIsSelectionMode = isSelectionMode.value
        // When selected, drops every entry that matches dj the same way isSelected does; otherwise
        // appends dj to the end of the list.
        val onSelectToggle = {
            if (isSelected) {
                selectedDjs.value = selectedDjs.value.filterNot { it.id.isNotBlank() && dj.id.isNotBlank() && it.id == dj.id || it.dj_name == dj.dj_name }.toSet()
            } else {
                selectedDjs.value = selectedDjs.value + dj
            }
        }
        // Outside selection mode, tapping a DJ that is already selected does nothing.
        val onClickToggle = {
            // If selection mode is on, treat a tap as a toggle so user can deselect by tapping again
            if (isSelectionMode.value) {
                onSelectToggle()
            } else if (!isSelected) {
                // If selection mode is off, tapping a DJ will enable selection mode and select that DJ
                isSelectionMode.value = true
                onSelectToggle()
            }
        }
        // Opens the DJ via onDjClick only when it is the sole selection in selection mode. For
        // example, with [A] selected, tapping A opens A; with [A, B] selected, tapping A deselects
        // A.
        val onClickAction = {
            if (isSelected && isSelectionMode.value && selectedDjs.value.size == 1) {
                onDjClick(dj)
            } else {
                onClickToggle()
            }
        }
        CrystalDJCard(
            dj = dj,
            isSelectionMode = currentIsSelectionMode,
            isSelected = isSelected,
            onSelectToggle = onSelectToggle,
            onClick = onClickToggle,
            onClickAction = onClickAction
        )
    }
}
