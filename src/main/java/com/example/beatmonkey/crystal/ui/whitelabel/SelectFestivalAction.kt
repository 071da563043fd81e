/*
 * Narrows the catalogue to one festival's sets when a festival row is tapped. It runs as a plain
 * callback and writes four shared state holders that the catalogue screen reads.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.ui.FestivalGroup

/** Shows the sets of the chosen festival: filters by it, clears the set filter and search, and switches to the sets segment. */
internal class SelectFestivalAction(
    private val group: FestivalGroup,
    private val festivalFilterState: MutableState<String?>,
    private val activeFilterState: MutableState<CatalogueSetFilter>,
    private val searchQueryState: MutableState<String>,
    private val activeSegmentState: MutableState<CatalogueSegment>
) : () -> Unit {
    override fun invoke() {
        festivalFilterState.value = group.name
        // The old set filter and search text are reset, so the festival filter is the only thing
        // narrowing the list.
        activeFilterState.value = CatalogueSetFilter.ALL
        searchQueryState.value = ""
        activeSegmentState.value = CatalogueSegment.SETS
    }
}
