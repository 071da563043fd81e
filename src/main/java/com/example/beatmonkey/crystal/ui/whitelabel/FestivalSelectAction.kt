/*
 * Click action for a festival crate card: each call moves the crate to a Festival filter named
 * after the group, passing the shared filter and seed state, the resume items and the list state
 * to jumpToCrateWithFilter.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.ui.FestivalGroup
import kotlinx.coroutines.CoroutineScope

internal class FestivalSelectAction(
    private val group: FestivalGroup,
    private val scope: CoroutineScope,
    private val activeFilter: MutableState<DigCrateFilter>,
    private val surpriseSeed: MutableIntState,
    private val resumeItems: List<ResumeCardItem>,
    private val listState: LazyListState
) : () -> Unit {
    override fun invoke() {
        jumpToCrateWithFilter(
            scope = scope,
            activeFilter = activeFilter,
            surpriseSeed = surpriseSeed,
            resumeItems = resumeItems,
            listState = listState,
            filter = DigCrateFilter.Festival(group.name)
        )
    }
}
