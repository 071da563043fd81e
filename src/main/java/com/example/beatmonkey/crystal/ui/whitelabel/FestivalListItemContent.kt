/*
 * Draws the festival row at a given index of a lazy list and skips the work when Compose reports
 * that nothing changed. The item is cast to FestivalGroup and handed to the festival row along
 * with the SVG image loader. The row also gets a remembered SelectFestivalAction, which writes the
 * four catalogue state holders when tapped. The action is rebuilt only when the group instance
 * changes, because the holders are fixed fields of this object.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import coil.ImageLoader
import com.example.beatmonkey.crystal.ui.FestivalGroup

/** Renders one festival row of the catalogue's festival list. */
class FestivalListItemContent(
    private val items: List<Any?>,
    private val svgImageLoader: ImageLoader,
    private val festivalFilterState: MutableState<String?>,
    private val activeFilterState: MutableState<CatalogueSetFilter>,
    private val searchQueryState: MutableState<String>,
    private val activeSegmentState: MutableState<CatalogueSegment>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a FestivalGroup.
        val group = items[index] as FestivalGroup
        val onClick = remember(group) {
            SelectFestivalAction(group, festivalFilterState, activeFilterState, searchQueryState, activeSegmentState)
        }
        CatalogueFestivalRow(group, svgImageLoader, onClick)
    }
}
