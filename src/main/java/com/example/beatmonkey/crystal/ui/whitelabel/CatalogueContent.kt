/*
 * Renders the catalogue body as one of three scrolling lists, chosen by the active segment: sets,
 * DJs or festivals. Every list, count and flag arrives ready-made through the constructor, so this
 * code only lays out rows and passes the shared Compose state holders (filters, sort, search
 * query, pagination counters, DJ selection) down to child composables that read or change them.
 * Each segment shows a loading placeholder only while loading is under way and it has nothing to
 * display yet. Otherwise it builds a LazyColumn whose items carry stable string keys, so item
 * identity and scroll position survive recomposition.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil.ImageLoader

import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.data.NavidromeAlbum
import com.example.beatmonkey.crystal.ui.FestivalGroup
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

import java.util.Locale

/**
 * Most inputs are State or MutableState holders rather than plain values, so their .value is read
 * inside invoke during composition, and the composition follows later changes to them.
 */
internal class CatalogueContent(
    private val allSets: List<CatalogueSetItem>,
    private val setsListState: androidx.compose.foundation.lazy.LazyListState,
    private val colors: WhiteLabelColors,
    private val shownSets: List<CatalogueSetItem>,
    private val filteredSets: List<CatalogueSetItem>,
    private val onOpenSet: (String) -> Unit,
    private val isPlaying: Boolean,
    private val onTogglePlayPause: () -> Unit,
    private val onExpandPlayer: () -> Unit,
    private val onPlayLiveset: (com.example.beatmonkey.crystal.data.LivesetItem, Long?) -> Unit,
    private val viewModel: com.example.beatmonkey.crystal.ui.LivesetViewModel,
    private val canLoadMoreLocally: Boolean,
    private val canFetchMoreRecent: Boolean,
    private val isRecentLoading: androidx.compose.runtime.State<Boolean>,
    private val allowRecentPagination: Boolean,
    private val recentAlbums: androidx.compose.runtime.State<List<NavidromeAlbum>>,
    private val selectedDjs: List<DJSummary>,
    private val djsListState: androidx.compose.foundation.lazy.LazyListState,
    private val filteredDjs: List<DJSummary>,
    private val onDjClick: (String) -> Unit,
    private val fullCrateCatalog: List<CrateItem>,
    private val festivalsListState: androidx.compose.foundation.lazy.LazyListState,
    private val unsortedCount: Int,
    private val filteredFestivals: List<FestivalGroup>,
    private val svgImageLoader: ImageLoader,
    private val activeSegment: androidx.compose.runtime.MutableState<CatalogueSegment>,
    private val isDiscoverLoading: androidx.compose.runtime.State<Boolean>,
    private val festivalFilter: androidx.compose.runtime.MutableState<String?>,
    private val activeFilter: androidx.compose.runtime.MutableState<CatalogueSetFilter>,
    private val activeSort: androidx.compose.runtime.MutableState<CatalogueSort>,
    private val searchQuery: androidx.compose.runtime.MutableState<String>,
    private val loadedCount: androidx.compose.runtime.MutableIntState,
    private val lastRequestedRecentLimit: androidx.compose.runtime.MutableIntState,
    private val recentExhausted: androidx.compose.runtime.MutableState<Boolean>,
    private val discoverDJs: androidx.compose.runtime.State<List<DJSummary>>,
    private val isDjSelectionMode: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedDjKeys: androidx.compose.runtime.MutableState<Set<String>>,
    private val festivalGroups: androidx.compose.runtime.State<List<FestivalGroup>>
) {
  @androidx.compose.runtime.Composable
  operator fun invoke(scope: BoxScope) {
    // Each branch is given its own list-state parameter, so the scroll position follows whichever
    // state object the caller supplies for that segment.
    when (activeSegment.value) {
        CatalogueSegment.SETS -> {
            // The placeholder needs both a load in progress and an empty allSets. If recent albums
            // are loading but allSets already holds 10 items, the list and its footer show
            // instead.
            if ((isDiscoverLoading.value || isRecentLoading.value) && allSets.isEmpty()) {
                CatalogueLoadingState()
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = setsListState,
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    // The filter value is read once into fq. A null, empty or whitespace-only
                    // festival filter shows no chip.
                    val fq = festivalFilter.value
                    if (!fq.isNullOrBlank()) {
                        item(key = "active_festival_filter") {
                            ActiveFestivalFilterChip(colors, festivalFilter, fq)
                        }
                    }
                    // The header rows use fixed keys so they keep their identity while the set
                    // rows below them change.
                    item(key = "sets_filter_chips") {
                        FilterChipRow(activeFilter)
                    }
                    item(key = "sets_count_and_sort") {
                        SortHeaderRow(shownSets, filteredSets, colors, activeSort)
                    }
                    item(key = "sets_column_header") {
                        SetsColumnHeader(colors)
                    }
                    when {
                        // Emptiness is judged on shownSets, the rows currently displayed, and not
                        // on filteredSets. The empty state receives the query and both filters.
                        shownSets.isEmpty() -> {
                            item(key = "sets_empty") {
                                SetsEmptyState(searchQuery, activeFilter, festivalFilter)
                            }
                        }
                        else -> {
                            // Keys are built from crateItem.id, so ids must be unique within
                            // shownSets, because a LazyColumn rejects duplicate keys.
                            items(
                                count = shownSets.size,
                                key = SetListKeyLookup({ "set_${(it as CatalogueSetItem).crateItem.id}" }, shownSets),
                                contentType = SetListContentTypeLookup(SetListNullKey, shownSets),
                            ) { index ->
                                CatalogueSetRow(
                                    shownSets = shownSets,
                                    index = index,
                                    onOpenSet = onOpenSet,
                                    isPlaying = isPlaying,
                                    onTogglePlayPause = onTogglePlayPause,
                                    onExpandPlayer = onExpandPlayer,
                                    onPlayLiveset = onPlayLiveset,
                                    viewModel = viewModel
                                )
                            }
                            // The footer appears only when at least one set row is shown. It
                            // receives both the local flag and the remote pagination flags,
                            // together with the mutable counters it may advance.
                            item(key = "sets_footer") {
                                CatalogueItemContent(
                                    canLoadMoreLocally = canLoadMoreLocally,
                                    canFetchMoreRecent = canFetchMoreRecent,
                                    filteredSets = filteredSets,
                                    allowRecentPagination = allowRecentPagination,
                                    recentAlbums = recentAlbums,
                                    isRecentLoading = isRecentLoading,
                                    viewModel = viewModel,
                                    loadedCount = loadedCount,
                                    lastRequestedRecentLimit = lastRequestedRecentLimit,
                                    recentExhausted = recentExhausted,
                                    colors = colors
                                )
                            }
                        }
                    }
                }
            }
        }
        CatalogueSegment.DJS -> {
            // The check uses the unfiltered discoverDJs and not filteredDjs. A search that matches
            // no DJ therefore shows the empty state, not the spinner.
            if (isDiscoverLoading.value && discoverDJs.value.isEmpty()) {
                CatalogueLoadingState()
            } else {
                // The bottom padding grows from 24dp to 84dp only in selection mode with at least
                // two DJs selected. With one DJ selected the padding stays at 24dp.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = djsListState,
                    contentPadding = PaddingValues(
                        bottom = if (isDjSelectionMode.value && selectedDjs.size >= 2) 84.dp else 24.dp
                    )
                ) {
                    // The header row gets the selection flag and the selected keys, so it can read
                    // and change the same selection that the DJ rows use.
                    item(key = "djs_header_row") {
                        CatalogueDjsHeader(filteredDjs, isDjSelectionMode, selectedDjKeys, colors)
                    }
                    when {
                        filteredDjs.isEmpty() -> {
                            item(key = "djs_empty") {
                                CatalogueEmptyDjsItem(searchQuery)
                            }
                        }
                        else -> {
                            // Each key comes from djStableKey with a "dj_" prefix and must be
                            // unique across filteredDjs.
                            items(
                                count = filteredDjs.size,
                                key = DjListKeyLookup({ "dj_${djStableKey(it as DJSummary)}" }, filteredDjs),
                                contentType = DjListContentTypeLookup(DjListNullKey, filteredDjs),
                            ) { index ->
                                DjListItemContent(filteredDjs, { onDjClick(it.dj_name) }, selectedDjKeys, isDjSelectionMode)(this, index)
                            }
                        }
                    }
                }
            }
        }
        CatalogueSegment.FESTIVALS -> {
            // The placeholder appears only while loading, and only when both festivalGroups and
            // fullCrateCatalog are empty. If either already has content, the list is built.
            if (isDiscoverLoading.value && festivalGroups.value.isEmpty() && fullCrateCatalog.isEmpty()) {
                CatalogueLoadingState()
            } else {
                val q = searchQuery.value
                // The result is computed once, before the list, because it decides both whether
                // the unsorted row appears and whether the empty state appears.
                val shouldShowUnsortedFestivalRow = shouldShowUnsortedFestivalRow(q)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = festivalsListState,
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    // "Unsorted" row comes first; whether it shows depends on the search query.
                    if (shouldShowUnsortedFestivalRow) {
                        // The unsorted row receives the festival filter, the set filter, the
                        // search query and the segment state, so selecting it can change all four
                        // together.
                        item(key = "fest_row_unsorted") {
                            UnsortedRowContent(unsortedCount, festivalFilter, activeFilter, searchQuery, activeSegment)
                        }
                    }
                    when {
                        // The empty state shows only when there are no festivals and the unsorted
                        // row is hidden. When the unsorted row is visible and no festival matches,
                        // items below is called with count 0 and adds nothing.
                        filteredFestivals.isEmpty() && !shouldShowUnsortedFestivalRow -> {
                            item(key = "fest_empty") { EmptyFestivalsContent(searchQuery) }
                        }
                        else -> {
                            // Keys lowercase the name with Locale.ROOT, so the result does not
                            // depend on the device locale. Two groups whose names differ only in
                            // case, such as "Summer Fest" and "summer fest", get the same key and
                            // would collide.
                            items(
                                count = filteredFestivals.size,
                                key = FestivalListKeyLookup({ "fest_${(it as FestivalGroup).name.lowercase(Locale.ROOT)}" }, filteredFestivals),
                                contentType = FestivalListContentTypeLookup(FestivalListNullKey, filteredFestivals),
                            ) { index ->
                                FestivalListItemContent(filteredFestivals, svgImageLoader, festivalFilter, activeFilter, searchQuery, activeSegment)(this, index)
                            }
                        }
                    }
                }
            }
        }
    }
  }
}
