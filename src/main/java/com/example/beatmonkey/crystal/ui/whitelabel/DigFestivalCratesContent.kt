/*
 * Renders the festival crates section of the dig screen as a lazy-list item. A section header's
 * action opens the catalogue on the festivals segment. Below it, a horizontal row starts with a
 * fixed unsorted crate and continues with one card per festival group. The class only holds what
 * it is constructed with. It hands the same scope, resume items, outer list state, active filter
 * and surprise seed to every card, so all cards read and write one shared filter and seed state.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import coil.ImageLoader

import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.ui.FestivalGroup
import com.example.beatmonkey.crystal.ui.theme.WL

import kotlinx.coroutines.CoroutineScope

internal class DigFestivalCratesContent(private val onOpenCatalogue: (CatalogueLaunchRequest) -> Unit, private val unsortedCount: Int, private val scope: CoroutineScope, private val resumeItems: List<ResumeCardItem>, private val listState: LazyListState, private val festivalCrateCards: List<FestivalGroup>, private val svgImageLoader: ImageLoader, private val activeFilter: MutableState<DigCrateFilter>, private val surpriseSeed: MutableIntState) {
    @Composable
    fun LazyItemScope.Content() {
                // The 22 dp gap above the header is larger than the 10 dp gap below it, which sets
                // this section apart from the item above it.
                Spacer(Modifier.height(22.dp))
                    DigSectionHeader(
                        title = stringResource(R.string.wl_dig_festival_crates),
                        actionLabel = stringResource(R.string.wl_dig_all_link),
                        onAction = { onOpenCatalogue(CatalogueLaunchRequest(segment = CatalogueSegment.FESTIVALS)) },
                    )
                    Spacer(Modifier.height(10.dp))
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = WL.screenPadding),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // This fixed key keeps the unsorted crate first and stable across
                        // recomposition. It must not equal any festival key, so no festival group
                        // may be named unsorted, because a lazy row rejects duplicate keys.
                        item(key = "fest_crate_unsorted") {
                            UnsortedCrateItem(
                                unsortedCount = unsortedCount,
                                scope = scope,
                                resumeItems = resumeItems,
                                listState = listState,
                                activeFilter = activeFilter,
                                surpriseSeed = surpriseSeed,
                            )(this)
                        }
                        // Keys come from each group's name, so names must be unique within
                        // festivalCrateCards. An empty list leaves only the unsorted crate in the
                        // row.
                        items(
                            festivalCrateCards.size,
                            key = ItemKeyAt({ "fest_crate_${(it as FestivalGroup).name}" }, festivalCrateCards),
                            contentType = ItemContentTypeAt(DefaultItemKey, festivalCrateCards),
                        ) { index ->
                            FestivalItemContent(
                                items = festivalCrateCards,
                                svgImageLoader = svgImageLoader,
                                scope = scope,
                                resumeItems = resumeItems,
                                listState = listState,
                                activeFilter = activeFilter,
                                surpriseSeed = surpriseSeed,
                            )(this, index)
                        }
                    }
    }
}
