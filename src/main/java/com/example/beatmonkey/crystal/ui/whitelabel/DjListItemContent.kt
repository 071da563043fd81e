/*
 * Draws the DJ row at a given index of a lazy list and skips the work when Compose reports that
 * nothing changed. The item is cast to DJSummary, and its stable key is looked up in the shared
 * set of selected keys. The row gets a click action and a long-click action. Both are remembered
 * across recompositions and rebuilt only when their inputs change. Selection lives in two
 * MutableState holders that both actions are given, so rows and actions work on the same
 * selection.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.data.DJSummary

/** Renders one DJ row of the catalogue's DJ list. */
class DjListItemContent(
    private val items: List<Any?>,
    private val onDjClick: (DJSummary) -> Unit,
    private val selectedDjKeysState: MutableState<Set<String>>,
    private val isDjSelectionModeState: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a DJSummary.
        val summary = items[index] as DJSummary
        val key = djStableKey(summary)
        // Reading both state values during composition makes this row recompose when the
        // selection or the selection mode changes.
        val isSelected = selectedDjKeysState.value.contains(key)
        val isSelectionMode = isDjSelectionModeState.value
        // Rebuilt when selection, key, summary or callback changes; the two state holders are
        // never compared.
        val onClick = remember(isSelected, key, summary, onDjClick) {
            DjRowTap(key, isSelected, summary, { onDjClick(summary) }, isDjSelectionModeState, selectedDjKeysState)
        }
        val onLongClick = remember(key, isSelected) {
            DjRowLongPress(key, isSelected, isDjSelectionModeState, selectedDjKeysState)
        }
        CatalogueDjRow(summary, isSelectionMode, isSelected, onClick, onLongClick)
    }
}
