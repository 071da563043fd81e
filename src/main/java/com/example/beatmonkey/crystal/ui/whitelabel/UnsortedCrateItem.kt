/*
 * Renders the unsorted crate's front card with its count, and a click moves the crate to the
 * Unsorted filter. The move goes through jumpToCrateWithFilter, which gets the shared activeFilter
 * and surpriseSeed holders, the resume items and the list state. Unlike the spotlight and
 * catalogue items, this one emits no spacer before its card.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class UnsortedCrateItem(
    private val unsortedCount: Int,
    private val scope: CoroutineScope,
    private val resumeItems: List<ResumeCardItem>,
    private val listState: LazyListState,
    private val activeFilter: MutableState<DigCrateFilter>,
    private val surpriseSeed: MutableIntState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val onUnsortedClick = remember(scope, resumeItems, listState) {
            {
                jumpToCrateWithFilter(
                    scope = scope,
                    activeFilter = activeFilter,
                    surpriseSeed = surpriseSeed,
                    resumeItems = resumeItems,
                    listState = listState,
                    filter = DigCrateFilter.Unsorted
                )
                // Makes the lambda return Unit explicitly, so its type is () -> Unit whatever
                // jumpToCrateWithFilter returns.
                Unit
            }
        }
        UnsortedCrateFrontCard(
            unsortedCount = unsortedCount,
            onClick = onUnsortedClick
        )
    }
}
