/*
 * Draws the set row at a given index of a lazy list and skips the work when Compose reports that
 * nothing changed. The item is cast to CatalogueSetItem and passed to SetRow. SetRow also gets a
 * remembered SetRowOpenAction built from the item, the current play state, the player callbacks
 * and the view model. The action is kept across recompositions and rebuilt only when one of those
 * seven inputs changes.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.beatmonkey.crystal.ui.LivesetViewModel

/** Renders one set row of the catalogue's set list. */
class SetListItemContent(
    private val items: List<Any?>,
    private val onOpenSet: (CatalogueSetItem) -> Unit,
    private val isPlaying: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val onExpandPlayer: () -> Unit,
    private val onPlayLiveset: (Any, Any?) -> Unit,
    private val viewModel: LivesetViewModel
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Scope is compared only when the caller gave no verdict in bits 6; the index check below
        // works the same way with 32 and 16.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // The cast throws if the entry at this index is not a CatalogueSetItem.
            val item = items[index] as CatalogueSetItem
            composer.startReplaceGroup(1200590842)
            composer.startReplaceGroup(315827048)
            // isPlaying is fixed for each instance, so a new play state reaches the row only
            // through a new content object, whose differing value then forces a new action.
            val clickChanged = composer.changed(onOpenSet) or composer.changed(item) or
                composer.changed(isPlaying) or composer.changed(onTogglePlayPause) or
                composer.changed(onExpandPlayer) or composer.changed(onPlayLiveset) or
                // The view model is compared by instance, and every other input with changed.
                composer.changedInstance(viewModel)
            var onClick = composer.rememberedValue()
            if (clickChanged || onClick === Composer.Empty) {
                onClick = SetRowOpenAction(
                    onOpenSet, item, isPlaying, onTogglePlayPause,
                    onExpandPlayer, onPlayLiveset, viewModel
                )
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // The third argument is left to its default
            SetRow(item, onClick as () -> Unit, null, composer, 0, 4)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
