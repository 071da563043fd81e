/*
 * Renders the festival crate card at a given index of items, as the index-based content of a lazy
 * list. Each card's click is a FestivalSelectAction built for that group and remembered.
 * Recompositions reuse that action until the scope, the resume items, the list state or the group
 * changes. Every card shares the same svgImageLoader.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import coil.ImageLoader
import com.example.beatmonkey.crystal.ui.FestivalGroup
import kotlinx.coroutines.CoroutineScope

class FestivalItemContent(
    private val items: List<FestivalGroup>,
    private val svgImageLoader: ImageLoader,
    private val scope: CoroutineScope,
    private val resumeItems: List<ResumeCardItem>,
    private val listState: LazyListState,
    private val activeFilter: MutableState<DigCrateFilter>,
    private val surpriseSeed: MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Reads the list directly, so the lazy list's item count must not exceed items.size.
        val group = items[index]
        val onSelect = remember(scope, resumeItems, listState, group) {
            FestivalSelectAction(
                group = group,
                scope = scope,
                activeFilter = activeFilter,
                surpriseSeed = surpriseSeed,
                resumeItems = resumeItems,
                listState = listState
            )
        }
        FestivalCrateFrontCard(
            festival = group,
            imageLoader = svgImageLoader,
            onClick = onSelect
        )
    }
}
