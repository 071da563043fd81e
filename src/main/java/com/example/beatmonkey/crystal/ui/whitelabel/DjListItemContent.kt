/*
 * Draws the DJ row at a given index of a lazy list and skips the work when Compose reports that
 * nothing changed. The item is cast to DJSummary, and its stable key is looked up in the shared
 * set of selected keys. The row gets a click action and a long-click action. Both are remembered
 * across recompositions and rebuilt only when their inputs change. Selection lives in two
 * MutableState holders that both actions are given, so rows and actions work on the same
 * selection.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.beatmonkey.crystal.data.DJSummary

/** Renders one DJ row of the catalogue's DJ list. */
class DjListItemContent(
    private val items: List<Any?>,
    private val onDjClick: (DJSummary) -> Unit,
    private val selectedDjKeysState: MutableState<Set<String>>,
    private val isDjSelectionModeState: MutableState<Boolean>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller leaves bits 6 clear, the composer is asked about scope: 4 marks it
        // changed and 2 marks it unchanged. The index check below works the same way with 32 and
        // 16.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed
        if ((dirty and 0x93) == 146 && composer.skipping) {
            // Reached only when dirty has bits 2, 16 and 128 set and bit 1 clear. For example,
            // changed = 128 with scope and index unchanged gives 146.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // The cast throws if the entry at this index is not a DJSummary.
            val summary = items[index] as DJSummary
            composer.startReplaceGroup(1209489888)
            val key = djStableKey(summary)
            // Reading both state values during composition makes this row recompose when the
            // selection or the selection mode changes.
            val isSelected = selectedDjKeysState.value.contains(key)
            val isSelectionMode = isDjSelectionModeState.value
            composer.startReplaceGroup(316122582)
            val clickChanged = composer.changed(isSelected) or composer.changed(key) or
                composer.changed(summary) or composer.changed(onDjClick)
            var onClick = composer.rememberedValue()
            // Rebuilt on first composition or when selection, key, summary or callback changes;
            // the two state holders are never compared.
            if (clickChanged || onClick === Composer.Empty) {
                onClick = DjRowClickAction(
                    isSelected, key, summary, onDjClick,
                    isDjSelectionModeState, selectedDjKeysState
                )
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(316152895)
            val longClickChanged = composer.changed(key) or composer.changed(isSelected)
            // Each replace group holds one remembered slot, so the two actions stay apart only
            // while their groups keep this order.
            var onLongClick = composer.rememberedValue()
            if (longClickChanged || onLongClick === Composer.Empty) {
                onLongClick = DjRowLongClickAction(key, isSelected, isDjSelectionModeState, selectedDjKeysState)
                composer.updateRememberedValue(onLongClick)
            }
            composer.endReplaceGroup()
            CatalogueDjRow(
                summary, isSelectionMode, isSelected,
                onClick as () -> Unit, onLongClick as () -> Unit, composer, 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
