/*
 * Renders the dig section of a home list: a header whose action opens the catalogue, a horizontal
 * row of filter chips, and the crate of records, or a placeholder when the crate is empty. The
 * selected filter lives in state owned by the caller. Chip clicks only write that state, while the
 * crate items, unsorted count and festival names arrive as parameters. Surprise mode also relies
 * on a caller-owned counter: raising it asks for a new roll without changing the filter. Tapping a
 * record either goes to an external opener or plays through the view model.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.theme.WL

/**
 * Секция dig / crate-digger: заголовок, ряд чипов-фильтров и ящик с записями.
 * Зависит от [currentPlayingSet], чтобы переключать play/pause вместо перезапуска уже
 * активного сета.
 */
@Composable
context(_: LazyItemScope)
internal fun DigHomeItemContent(
    crateItems: List<CrateItem>,
    unsortedCount: Int,
    topFestivalChips: List<String>,
    activeFilterState: MutableState<DigCrateFilter>,
    surpriseSeed: MutableIntState,
    crateTitle: String,
    onOpenSet: ((String) -> Unit)?,
    onOpenCatalogue: (CatalogueLaunchRequest) -> Unit,
    currentPlayingSet: LivesetItem?,
    isPlaying: Boolean,
    viewModel: LivesetViewModel,
    onTogglePlayPause: () -> Unit,
    onExpandPlayer: () -> Unit
) {
    // Delegating to the caller's state means reads and writes go straight to it, so a chip click
    // triggers recomposition with the new filter.
    var activeFilter by activeFilterState
    Spacer(Modifier.height(14.dp))
    // The header action turns the current filter into a catalogue request, so the catalogue opens
    // with the same filter the crate shows.
    DigSectionHeader(
        title = stringResource(R.string.wl_dig_section_title),
        actionLabel = stringResource(R.string.wl_dig_whole_crate),
        onAction = { onOpenCatalogue(activeFilter.toCatalogueLaunchRequest()) }
    )
    Spacer(Modifier.height(10.dp))
    LazyRow(
        contentPadding = PaddingValues(horizontal = WL.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The fixed keys and the "chip_fest_" prefix on festival keys keep each chip's identity
        // stable across recompositions.
        item(key = "chip_new_in") {
            NewInChip(activeFilterState, surpriseSeed)(this)
        }
        item(key = "chip_unsorted") {
            UnsortedChip(unsortedCount, activeFilterState, surpriseSeed)(this)
        }
        item(key = "chip_surprise") {
            SurpriseChip(crateItems, surpriseSeed, activeFilterState)(this)
        }
        // Active state and the toggle compare with ==, so a festival chip is active only when the
        // filter equals a Festival built from that same name.
        items(
            items = topFestivalChips,
            key = { "chip_fest_$it" }
        ) { festival ->
            DigChip(
                text = festival,
                active = activeFilter == DigCrateFilter.Festival(festival),
                onClick = {
                    val toApply = if (activeFilter == DigCrateFilter.Festival(festival)) {
                        DigCrateFilter.All
                    } else {
                        DigCrateFilter.Festival(festival)
                    }
                    activeFilter = toApply
                    if (toApply is DigCrateFilter.Surprise) surpriseSeed.intValue += 1
                }
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    Box(modifier = Modifier.padding(horizontal = WL.screenPadding), contentAlignment = Alignment.TopStart) {
        // An external onOpenSet takes priority even for the set that is already playing.
        // Otherwise, the set in the player is resumed and expanded rather than restarted, and any
        // other set starts through playAlbum with the player opened.
        val playSet: (CrateItem) -> Unit = { item ->
            if (onOpenSet != null) {
                onOpenSet(item.id)
            } else if (isCrateItemCurrentlyPlaying(item, currentPlayingSet)) {
                // The toggle runs only when paused, so a tap on a set that is playing never pauses
                // it.
                if (!isPlaying) onTogglePlayPause()
                onExpandPlayer()
            } else {
                viewModel.playAlbum(item.id, openPlayer = true)
            }
        }
        // An empty list, for example from a filter that matches nothing, shows the placeholder
        // instead of the crate.
        if (crateItems.isNotEmpty()) {
            CrateDigger(
                items = crateItems,
                crateName = crateTitle,
                onOpen = playSet
            )
        } else {
            EmptyCratePlaceholder(viewModel.isRecentAlbumsLoading.collectAsState().value || viewModel.isDiscoverLoading.collectAsState().value)
        }
    }
}
