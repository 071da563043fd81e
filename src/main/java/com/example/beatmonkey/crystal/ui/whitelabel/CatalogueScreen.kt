/*
 * The Catalogue tab: sets, DJs and festivals, with filters, sort, search and paging, built on
 * CatalogueContent. A launch request (from Dig or a set page) picks the segment, filter, festival
 * or search focus once and is then dismissed. In the DJ list two or more selected DJs can be
 * merged into one through the view model.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeAlbum
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.SavedPlaybackState
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors

/**
 * Page size for the catalogue. It is the first value of loadedCount, the step triggerLoadMore adds
 * to it, and the limit of the first recent-albums request in CatalogueScreen.
 */
private const val CATALOGUE_PAGE = 30

/** The unsorted row shows on the festival list unless a search is typed. */
internal fun shouldShowUnsortedFestivalRow(query: String?): Boolean = query.isNullOrBlank()

/**
 * One more page: first from the sets already loaded, then (when paging is allowed and the server
 * has not run out) by asking for more recent albums. A request that came back short marks the
 * shelf exhausted.
 */
internal fun triggerLoadMore(
    filteredSets: List<CatalogueSetItem>,
    allowRecentPagination: Boolean,
    viewModel: LivesetViewModel,
    loadedCount: MutableIntState,
    recentAlbums: State<List<NavidromeAlbum>>,
    lastRequestedRecentLimit: MutableIntState,
    recentExhausted: MutableState<Boolean>,
    isRecentLoading: State<Boolean>,
) {
    // Sets already filtered but not yet shown are paged in locally first, with no server call. For
    // example, loadedCount 30 with 45 filtered sets becomes 60 and returns, and shownSets then
    // takes all 45.
    if (loadedCount.intValue < filteredSets.size) {
        loadedCount.intValue += CATALOGUE_PAGE
        return
    }
    // No server request is made while the list is narrowed, after the shelf is marked exhausted,
    // or while a request is still in flight, so repeated scroll triggers cannot stack requests.
    if (!allowRecentPagination || recentExhausted.value || isRecentLoading.value) return
    // A limit of 0 means no paged request has been made yet, so a short first list does not mark
    // the shelf exhausted. Later, asking for 90 and holding 75 albums means the server has no
    // more, and the flag stays set.
    if (lastRequestedRecentLimit.intValue > 0 && recentAlbums.value.size < lastRequestedRecentLimit.intValue) {
        recentExhausted.value = true
        return
    }
    // The next limit is counted from the albums actually held, not from loadedCount. For example,
    // 60 albums held asks for 90.
    val next = recentAlbums.value.size + CATALOGUE_PAGE
    lastRequestedRecentLimit.intValue = next
    // loadedCount is raised before the fetch returns, so the new sets show as soon as recentAlbums
    // updates and filteredSets is rebuilt.
    loadedCount.intValue += CATALOGUE_PAGE
    viewModel.fetchRecentAlbums(limit = next)
}

/** Sets filter: length bands in seconds, played, offline, in bag and no-event. */
internal fun CatalogueSetFilter.accepts(set: CatalogueSetItem): Boolean = when (this) {
    // ALL and UNPLAYED ignore length. UNPLAYED rejects any set with live or saved progress, as
    // computed in CatalogueScreen.
    CatalogueSetFilter.ALL -> true
    CatalogueSetFilter.UNPLAYED -> !set.hasPlaybackProgress
    // A duration of 0 (unknown) matches no length band, because UNDER_1H starts at 1. Exactly 3600
    // or 7200 seconds falls in ONE_TO_TWO_H, since that range includes both ends.
    CatalogueSetFilter.UNDER_1H -> set.durationSeconds in 1 until 3600
    CatalogueSetFilter.ONE_TO_TWO_H -> set.durationSeconds in 3600..7200
    CatalogueSetFilter.OVER_2H -> set.durationSeconds > 7200
    CatalogueSetFilter.OFFLINE -> set.isOffline
    CatalogueSetFilter.IN_BAG -> set.isInBag
    CatalogueSetFilter.NO_EVENT -> set.crateItem.isUnsorted
}

/** The row of one catalogue set; a tap plays or resumes it, the sleeve opens its page. */
@Composable
internal fun CatalogueSetRow(
    shownSets: List<CatalogueSetItem>,
    index: Int,
    onOpenSet: (String) -> Unit,
    isPlaying: Boolean,
    onTogglePlayPause: () -> Unit,
    onExpandPlayer: () -> Unit,
    onPlayLiveset: (LivesetItem, Long?) -> Unit,
    viewModel: LivesetViewModel,
) {
    // The caller must pass an index within shownSets, or this throws.
    val set = shownSets[index]
    // Keyed on onOpenSet and set, so the same OpenSetAction instance is kept across recompositions
    // until either one changes.
    val onOpen = remember(onOpenSet, set) { OpenSetAction(onOpenSet, set) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        SetRow(set = set, onOpen = onOpen, modifier = Modifier.weight(1f))
        // resolveCatalogueSetTapAction chooses from set and isPlaying. An offline track goes to
        // onPlayLiveset, an album goes to viewModel.playAlbum with its start position, and the set
        // on deck is handled in place.
        TextButton(onClick = {
            when (val action = resolveCatalogueSetTapAction(set, isPlaying)) {
                is CatalogueSetTapAction.PlayOfflineTrack -> onPlayLiveset(action.track, action.startPositionMs)
                is CatalogueSetTapAction.PlayAlbum -> viewModel.playAlbum(action.albumId, startPositionMs = action.startPositionMs)
                is CatalogueSetTapAction.ResumeOrExpandCurrent -> {
                    // The player is expanded whether or not playback was resumed. The glyph below
                    // shows pause only while this set itself is playing.
                    if (action.shouldResume) onTogglePlayPause()
                    onExpandPlayer()
                }
            }
        }) { Text(if (set.isPlaying) "❚❚" else "▶", color = LocalWhiteLabelColors.current.ink) }
    }
}

/**
 * The chip clears the festival filter by setting it to null, which filteredSets treats as no
 * festival restriction.
 */
@Composable
internal fun ActiveFestivalFilterChip(colors: WhiteLabelColors, festivalFilter: MutableState<String?>, name: String) {
    Row(Modifier.padding(horizontal = WL.screenPadding, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.wl_cat_crate_filter_prefix), color = colors.ink2, style = WLType.kicker)
        CatalogueChip(label = "$name  ✕", isSelected = true, onClick = { festivalFilter.value = null })
    }
}

/**
 * The three column labels are pushed to the start, middle and end of the row by SpaceBetween.
 */
@Composable
internal fun SetsColumnHeader(colors: WhiteLabelColors) {
    Row(Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding, vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(R.string.wl_cat_col_sleeve), color = colors.ink3, style = WLType.catNo)
        Text(stringResource(R.string.wl_cat_col_dj_event), color = colors.ink3, style = WLType.catNo)
        Text(stringResource(R.string.wl_cat_col_length), color = colors.ink3, style = WLType.catNo)
    }
}

/**
 * The empty message counts as a search result when any of query, set filter or festival filter
 * narrows the list. Clearing resets all three but leaves the sort as it is.
 */
@Composable
internal fun SetsEmptyState(searchQuery: MutableState<String>, activeFilter: MutableState<CatalogueSetFilter>, festivalFilter: MutableState<String?>) {
    CatalogueEmptyState(
        message = stringResource(R.string.wl_cat_empty_sets),
        isSearching = searchQuery.value.isNotBlank() || activeFilter.value != CatalogueSetFilter.ALL || festivalFilter.value != null,
        onClearSearch = {
            searchQuery.value = ""
            activeFilter.value = CatalogueSetFilter.ALL
            festivalFilter.value = null
        },
    )
}

/**
 * All filter, paging, selection and merge state lives here in remember. It is handed as
 * MutableState to CatalogueContent and the merge dialog, which write to it directly, so every part
 * reads the same values.
 */
@Composable
fun CatalogueScreen(
    viewModel: LivesetViewModel,
    currentPlayingSet: LivesetItem?,
    isPlaying: Boolean,
    currentPositionMs: Long,
    totalDurationMs: Long,
    savedPlaybackState: SavedPlaybackState?,
    favoriteIds: Set<String>,
    favoriteTracks: List<LivesetItem>,
    downloadedTracks: List<LivesetItem>,
    downloadStatusMap: Map<String, DownloadStatus>,
    catalogueLaunchRequest: CatalogueLaunchRequest?,
    onCatalogueDismiss: () -> Unit,
    onDjClick: (String) -> Unit,
    onPlaySet: (LivesetItem, Long?) -> Unit,
    onTogglePlayPause: () -> Unit,
    onShowFullPlayer: () -> Unit,
    nestedScrollConnection: NestedScrollConnection,
    onAlbumClick: (String) -> Unit,
) {
    val colors = LocalWhiteLabelColors.current
    val context = LocalContext.current
    val activeSegment = remember { mutableStateOf(CatalogueSegment.SETS) }
    val activeFilter = remember { mutableStateOf(CatalogueSetFilter.ALL) }
    val activeSort = remember { mutableStateOf(CatalogueSort.NEWEST) }
    val searchQuery = remember { mutableStateOf("") }
    val festivalFilter = remember { mutableStateOf<String?>(null) }
    // Starts at one page. triggerLoadMore grows it in CATALOGUE_PAGE steps.
    val loadedCount = remember { mutableIntStateOf(CATALOGUE_PAGE) }
    // 0 until triggerLoadMore makes its first paged request. It then holds the limit of the last
    // request, for the exhaustion check.
    val lastRequestedRecentLimit = remember { mutableIntStateOf(0) }
    val recentExhausted = remember { mutableStateOf(false) }
    val isDjSelectionMode = remember { mutableStateOf(false) }
    val selectedDjKeys = remember { mutableStateOf(emptySet<String>()) }
    val showMergeDialog = remember { mutableStateOf(false) }
    val isMerging = remember { mutableStateOf(false) }
    // Key of the DJ the others are merged into. It is set to the first selected DJ when the merge
    // button is pressed, and the dialog can change it.
    val mergeTargetKey = remember { mutableStateOf<String?>(null) }
    val setsListState = rememberLazyListState()
    val djsListState = rememberLazyListState()
    val festivalsListState = rememberLazyListState()
    val searchFocus = remember { FocusRequester() }
    // One loader per context, handed on to the festival list.
    val svgImageLoader = remember(context) { ImageLoader(context) }

    val recentAlbums = viewModel.recentAlbums.collectAsState()
    val isRecentLoading = viewModel.isRecentAlbumsLoading.collectAsState()
    val discoverAlbums = viewModel.discoverAlbums.collectAsState()
    val discoverDJs = viewModel.discoverDJs.collectAsState()
    val festivalGroups = viewModel.festivalGroups.collectAsState()
    val isDiscoverLoading = viewModel.isDiscoverLoading.collectAsState()

    // Runs once per entry into composition. Each list is fetched only while empty, so returning to
    // the tab with data loaded does not refetch. Recent albums are asked for at page size.
    LaunchedEffect(Unit) {
        if (recentAlbums.value.isEmpty()) viewModel.fetchRecentAlbums(limit = CATALOGUE_PAGE)
        if (discoverAlbums.value.isEmpty()) viewModel.fetchDiscoverAlbums()
        if (discoverDJs.value.isEmpty()) viewModel.fetchDiscoverDJs()
    }
    // Restarts whenever a different request object arrives. A null request returns at once. A
    // non-null one sets segment, set filter and festival filter, replacing the current ones.
    LaunchedEffect(catalogueLaunchRequest) {
        val request = catalogueLaunchRequest ?: return@LaunchedEffect
        activeSegment.value = request.segment
        activeFilter.value = request.setFilter
        festivalFilter.value = request.festivalFilter
        // A failing focus request is caught, so the scroll and the dismissal below still run.
        if (request.focusSearch) runCatching { searchFocus.requestFocus() }
        // Back to the top, where the active festival chip is inserted (the list would keep its first row in view).
        setsListState.scrollToItem(0)
        // Called last, after every field of the request has been applied.
        onCatalogueDismiss()
    }

    // Rebuilt only when either album list changes. Both the sets list and the festival segment
    // read from it.
    val fullCrateCatalog = remember(recentAlbums.value, discoverAlbums.value) {
        buildDigCrateCatalog(recentAlbums.value, discoverAlbums.value)
    }
    // The first ten recent album ids are marked new.
    val newIds = remember(recentAlbums.value) { recentAlbums.value.take(10).map { it.id }.toSet() }
    // Lengths come only from discover albums. A set known only from recent albums, or one with a
    // null duration, gets 0.
    val durations = remember(discoverAlbums.value) { discoverAlbums.value.associate { it.id to (it.duration ?: 0).toLong() } }
    // Keyed on currentPositionMs among other inputs, so the whole list is rebuilt on every
    // position change while a set plays.
    val allSets = remember(fullCrateCatalog, currentPlayingSet, isPlaying, favoriteIds, downloadedTracks, downloadStatusMap, savedPlaybackState, currentPositionMs, totalDurationMs) {
        fullCrateCatalog.map { crate ->
            val onDeck = currentPlayingSet != null && (currentPlayingSet.id == crate.id || viewModel.areSetIdsEquivalent(currentPlayingSet.id, crate.id))
            val offline = downloadedTracks.firstOrNull { it.id == crate.id }
            // Saved state counts only for its own album and only past position 0.
            val saved = savedPlaybackState?.takeIf { it.albumId == crate.id && it.positionMs > 0 }
            // Live progress comes before saved progress. For example, 1 800 000 of 3 600 000 ms
            // gives 0.5, and a saved 900 000 ms of a 3600 s set gives 900000 / 3 600 000 = 0.25.
            // Without a usable duration the result is null.
            val progress = when {
                onDeck && totalDurationMs > 0 -> currentPositionMs.toFloat() / totalDurationMs
                saved != null && saved.durationSeconds > 0 -> saved.positionMs / (saved.durationSeconds * 1000f)
                else -> null
            }
            // progressFraction is clamped to 0..1, while hasPlaybackProgress only records that
            // some progress exists. The resume position comes from saved state only, never from
            // live playback.
            CatalogueSetItem(
                crateItem = crate,
                durationSeconds = durations[crate.id] ?: 0L,
                isNew = crate.id in newIds,
                isPlaying = onDeck && isPlaying,
                isOnDeck = onDeck,
                isOffline = offline != null || downloadStatusMap[crate.id] == DownloadStatus.DOWNLOADED,
                isDownloading = downloadStatusMap[crate.id] == DownloadStatus.DOWNLOADING,
                isInBag = crate.id in favoriteIds,
                progressFraction = progress?.coerceIn(0f, 1f),
                hasPlaybackProgress = progress != null,
                offlineTrack = offline,
                resumePositionMs = saved?.positionMs,
            )
        }
    }
    // The trimmed query is shared by the sets, DJs and festivals segments, so whitespace alone
    // never filters.
    val query = searchQuery.value.trim()
    // The festival test wraps the set in a one-item list and runs filterCrateItems, so it uses the
    // same festival matching as the Dig crate. The query matches DJ, raw title or event, ignoring
    // case.
    val filteredSets = remember(allSets, activeFilter.value, activeSort.value, festivalFilter.value, query) {
        val festival = festivalFilter.value
        val matching = allSets.filter { set ->
            activeFilter.value.accepts(set) &&
                (festival.isNullOrBlank() || filterCrateItems(listOf(set.crateItem), DigCrateFilter.Festival(festival)).isNotEmpty()) &&
                (query.isEmpty() || set.crateItem.dj.contains(query, true) || set.crateItem.rawTitle.contains(query, true) || set.crateItem.event.contains(query, true))
        }
        // NEWEST keeps the order buildDigCrateCatalog produced. AZ compares lowercased DJ names.
        // LONGEST puts sets of unknown (0) length last. Both sorts are stable, so ties keep
        // catalogue order.
        when (activeSort.value) {
            CatalogueSort.NEWEST -> matching
            CatalogueSort.AZ -> matching.sortedBy { it.crateItem.dj.lowercase() }
            CatalogueSort.LONGEST -> matching.sortedByDescending { it.durationSeconds }
        }
    }
    // Only the first loadedCount filtered sets are shown. For example, with 45 filtered and
    // loadedCount 30, 30 rows show and the local load-more flag passed below is true.
    val shownSets = filteredSets.take(loadedCount.intValue)
    val filteredDjs = remember(discoverDJs.value, query) {
        discoverDJs.value.filter { query.isEmpty() || safeNullableString(it.dj_name).contains(query, true) }
    }
    // Selection is stored as stable keys and resolved against the current DJ list. A key whose DJ
    // is no longer listed simply drops out, and the order follows discoverDJs.
    val selectedDjs = remember(discoverDJs.value, selectedDjKeys.value) {
        discoverDJs.value.filter { djStableKey(it) in selectedDjKeys.value }
    }
    val filteredFestivals = remember(festivalGroups.value, query) {
        festivalGroups.value.filter { query.isEmpty() || it.name.contains(query, true) }
    }
    // Counted over the whole catalogue, so filters and search never change it.
    val unsortedCount = remember(fullCrateCatalog) { fullCrateCatalog.count { it.isUnsorted } }
    // The server is paged only when nothing narrows the list. CatalogueContent also receives this
    // value combined with recentExhausted, as the flag for more server pages.
    val allowRecentPagination = activeFilter.value == CatalogueSetFilter.ALL && festivalFilter.value.isNullOrBlank() && query.isEmpty()

    Column(Modifier.fillMaxSize().background(colors.paper).nestedScroll(nestedScrollConnection)) {
        Column(Modifier.padding(horizontal = WL.screenPadding, vertical = 12.dp)) {
            Text(stringResource(R.string.wl_cat_kicker), color = colors.ink2, style = WLType.kicker)
            Text(stringResource(R.string.wl_cat_title), color = colors.ink, style = WLType.screenTitle)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
                // One chip per CatalogueSegment entry. The when gives each entry its label, so a
                // new entry needs a branch here and in the placeholder below.
                CatalogueSegment.entries.forEach { segment ->
                    CatalogueChip(
                        label = stringResource(
                            when (segment) {
                                CatalogueSegment.SETS -> R.string.wl_cat_seg_sets
                                CatalogueSegment.DJS -> R.string.wl_cat_seg_djs
                                CatalogueSegment.FESTIVALS -> R.string.wl_cat_seg_festivals
                            },
                        ),
                        isSelected = activeSegment.value == segment,
                        onClick = { activeSegment.value = segment },
                    )
                }
            }
            // One field serves all three segments, and its text is the query every segment filters
            // by. Only the placeholder follows the segment. searchFocus lets a launch request
            // focus the field.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(searchFocus),
                singleLine = true,
                placeholder = {
                    Text(
                        stringResource(
                            when (activeSegment.value) {
                                CatalogueSegment.SETS -> R.string.wl_cat_search_sets_placeholder
                                CatalogueSegment.DJS -> R.string.wl_cat_search_djs_placeholder
                                CatalogueSegment.FESTIVALS -> R.string.wl_cat_search_festivals_placeholder
                            },
                        ),
                    )
                },
                trailingIcon = if (searchQuery.value.isNotEmpty()) {
                    { Text("✕", modifier = Modifier.clickable(onClickLabel = stringResource(R.string.wl_cat_search_clear_cd)) { searchQuery.value = "" }.padding(8.dp), color = colors.ink2) }
                } else null,
            )
        }
        // The Box takes the height left under the header, so the merge button can float over the
        // bottom of the list.
        Box(Modifier.weight(1f)) {
            // The states are passed by position, so their order must match CatalogueContent's
            // parameter list. What it returns is invoked with this Box's scope.
            CatalogueContent(
                allSets, setsListState, colors, shownSets, filteredSets, onAlbumClick, isPlaying, onTogglePlayPause,
                onShowFullPlayer, onPlaySet, viewModel, shownSets.size < filteredSets.size,
                allowRecentPagination && !recentExhausted.value, isRecentLoading, allowRecentPagination, recentAlbums,
                selectedDjs, djsListState, filteredDjs, onDjClick, fullCrateCatalog, festivalsListState, unsortedCount,
                filteredFestivals, svgImageLoader, activeSegment, isDiscoverLoading, festivalFilter, activeFilter,
                activeSort, searchQuery, loadedCount, lastRequestedRecentLimit, recentExhausted, discoverDJs,
                isDjSelectionMode, selectedDjKeys, festivalGroups,
            )(this)
            // Shown only in the DJ segment, in selection mode, with at least two DJs selected.
            // Pressing it makes the first selected DJ the default target before the dialog opens.
            if (activeSegment.value == CatalogueSegment.DJS && isDjSelectionMode.value && selectedDjs.size >= 2) {
                Button(
                    onClick = { mergeTargetKey.value = djStableKey(selectedDjs.first()); showMergeDialog.value = true },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                ) { Text(stringResource(R.string.wl_cat_djs_merge_button, selectedDjs.size)) }
            }
        }
    }

    // The second check hides the dialog if the selection drops below two, even while
    // showMergeDialog stays true.
    if (showMergeDialog.value && selectedDjs.size >= 2) {
        MergeDjsDialog(colors, viewModel, context, selectedDjs, mergeTargetKey, isMerging, showMergeDialog, isDjSelectionMode, selectedDjKeys)
    }
}

/**
 * Lists the selected DJs and lets the user pick which one the rest are merged into. MergeDjsButton
 * does the merge and resets the dialog and selection state it is given.
 */
@Composable
private fun MergeDjsDialog(
    colors: WhiteLabelColors,
    viewModel: LivesetViewModel,
    context: Context,
    selectedDjs: List<DJSummary>,
    mergeTargetKey: MutableState<String?>,
    isMerging: MutableState<Boolean>,
    showMergeDialog: MutableState<Boolean>,
    isDjSelectionMode: MutableState<Boolean>,
    selectedDjKeys: MutableState<Set<String>>,
) {
    // Falls back to the first selected DJ when the key is null or matches none of them. This
    // relies on selectedDjs being non-empty, which the caller's size check ensures.
    val target = selectedDjs.firstOrNull { djStableKey(it) == mergeTargetKey.value } ?: selectedDjs.first()
    // Every selected DJ except the target is passed as a source, so a selection of three merges
    // two into one. Tapping outside is ignored while a merge is running.
    AlertDialog(
        onDismissRequest = { if (!isMerging.value) showMergeDialog.value = false },
        title = { Text(stringResource(R.string.wl_cat_djs_merge_title), style = WLType.sectionHeader) },
        text = {
            Column {
                Text(stringResource(R.string.wl_cat_djs_merge_body), color = colors.ink2, style = WLType.small)
                // Tapping any row makes it the target. DjOptionRow marks the row equal to the
                // resolved target.
                selectedDjs.forEach { dj ->
                    Box(Modifier.clickable { mergeTargetKey.value = djStableKey(dj) }) {
                        DjOptionRow(colors, dj, isTarget = dj == target)
                    }
                }
            }
        },
        confirmButton = {
            MergeDjsButton(
                sources = selectedDjs - target,
                colors = colors,
                viewModel = viewModel,
                target = target,
                context = context,
                mergeSuccessMsg = stringResource(R.string.wl_cat_djs_merge_success),
                mergeFailedMsg = stringResource(R.string.wl_cat_djs_merge_failed),
                isMerging = isMerging,
                showMergeDialog = showMergeDialog,
                isDjSelectionMode = isDjSelectionMode,
                selectedDjKeys = selectedDjKeys,
            )
        },
        dismissButton = { TextButton(onClick = { showMergeDialog.value = false }) { MergeCancelLabel(colors) } },
    )
}
