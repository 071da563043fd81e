/*
 * Draws one set row in a lazy list: the index picks a set from items, and SetRow gets a tap
 * handler bound to that set.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SetDetailSetRowItem(
    private val items: List<CatalogueSetItem>,
    private val onOpenSet: (CatalogueSetItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val s = items[index]
        // Remembered per set and callback, so the handler stays the same object across
        // recompositions until either changes.
        val onOpen = remember(s, onOpenSet) { { onOpenSet(s) } }
        SetRow(set = s, onOpen = onOpen)
    }
}
