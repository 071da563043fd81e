/*
 * The Dig tab: a top bar with search and notifications, the sets on the turntable, the spotlight,
 * the crate digger with its filter chips, the festival crates, the DJ row and the catalogue
 * summary, assembled from the item contents of this folder. It asks the view model for the
 * spotlight and the album lists when it first shows.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NotificationManager
import com.example.beatmonkey.crystal.data.SpotlightItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.FestivalGroup
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.SavedPlaybackState
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The album id whose vinyl plate a set shows: the set's album from the loaded album songs, else
 * the album the view model finds for the song id, else "" (a plain tinted disc).
 */
@Composable
fun rememberVinylAlbumId(setId: String, viewModel: LivesetViewModel): String {
    val albumSongs by viewModel.albumSongsMap.collectAsState()
    // If setId is itself a key in the album map, it is the album id. Otherwise the album whose
    // songs include a song with that id is used. With no match the result is null. Recomputed
    // whenever the map changes.
    val fromMap = remember(setId, albumSongs) {
        if (albumSongs.containsKey(setId)) setId
        else albumSongs.entries.firstOrNull { (_, songs) -> songs.any { it.id == setId } }?.key
    }
    // The view model is asked only when the map has no answer and setId is not blank. A failed
    // lookup gives null, and the result resets when setId or fromMap changes.
    val looked by produceState<String?>(initialValue = null, setId, fromMap) {
        value = if (fromMap != null || setId.isBlank()) null else runCatching { viewModel.albumIdForSong(setId) }.getOrNull()
    }
    // The map answer wins over the lookup. With neither, the empty string is returned.
    return fromMap ?: looked ?: ""
}

@Composable
fun DigHomeScreen(
    viewModel: LivesetViewModel,
    currentPlayingSet: LivesetItem?,
    isPlaying: Boolean,
    currentPositionMs: Long,
    totalDurationMs: Long,
    ownedTracklist: TracklistResponse?,
    savedPlaybackState: SavedPlaybackState?,
    onNavigateToDJ: (String) -> Unit,
    onRequestFindOnCatalogue: (CatalogueLaunchRequest) -> Unit,
    onPlaySet: (LivesetItem, Long?) -> Unit,
    onTogglePlayPause: () -> Unit,
    onExpandPlayer: () -> Unit,
    nestedScrollConnection: NestedScrollConnection,
    modifier: Modifier = Modifier,
    onNavigateToSet: (String) -> Unit = {},
) {
    val colors = LocalWhiteLabelColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // One filter state is shared by the crate digger, the spotlight card and the festival crates,
    // so a choice in any of them changes crateItems.
    val activeFilter = remember { mutableStateOf<DigCrateFilter>(DigCrateFilter.All) }
    // 0 means no shuffle unless the Surprise filter is active. Raising it reshuffles.
    val surpriseSeed = remember { mutableIntStateOf(0) }
    // Festival logos load through this loader (coil's SVG decoder is not among the dependencies).
    val svgImageLoader = remember(context) { ImageLoader(context) }
    val spotlight by viewModel.spotlightItem.collectAsState()
    val recentAlbums by viewModel.recentAlbums.collectAsState()
    val discoverAlbums by viewModel.discoverAlbums.collectAsState()
    val festivalGroups by viewModel.festivalGroups.collectAsState()
    val discoverDJs by viewModel.discoverDJs.collectAsState()

    // The spotlight is fetched on every entry into composition. The album lists are fetched only
    // while empty, and recent albums use the view model's default limit.
    LaunchedEffect(Unit) {
        viewModel.fetchSpotlight()
        if (recentAlbums.isEmpty()) viewModel.fetchRecentAlbums()
        if (discoverAlbums.isEmpty()) viewModel.fetchDiscoverAlbums()
    }

    val fullCatalog = remember(recentAlbums, discoverAlbums) { buildDigCrateCatalog(recentAlbums, discoverAlbums) }
    val filter = activeFilter.value
    // The shuffle uses a Random seeded with surpriseSeed, so recompositions with the same seed
    // keep the same order. Once the seed is above 0, every filter's result is shuffled, not only
    // Surprise.
    val crateItems = remember(fullCatalog, filter, surpriseSeed.intValue) {
        val filtered = filterCrateItems(fullCatalog, filter)
        if (filter is DigCrateFilter.Surprise || surpriseSeed.intValue > 0) filtered.shuffled(kotlin.random.Random(surpriseSeed.intValue)) else filtered
    }
    val unsortedCount = remember(fullCatalog) { fullCatalog.count { it.isUnsorted } }
    // Counts sets per festival name, sorts by count descending and keeps six. For example, counts
    // A=5, B=5, C=2 give A, B, C. Ties keep the order in which names first appear.
    val topFestivalChips = remember(fullCatalog) {
        fullCatalog.mapNotNull { it.festival }.groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }.take(6).map { it.key }
    }
    // The set on the deck, or the one saved from the last session, is the resume card.
    val resumeItems = remember(currentPlayingSet, isPlaying, currentPositionMs, totalDurationMs, savedPlaybackState, ownedTracklist) {
        // A set on deck takes precedence over saved state, and at most one card is built.
        val live = currentPlayingSet
        when {
            // While the player reports a duration of 0, the set's own seconds are used. For
            // example, 3600 s gives 3 600 000 ms.
            live != null -> listOf(
                ResumeCardItem(
                    set = live,
                    positionMs = currentPositionMs,
                    durationMs = totalDurationMs.takeIf { it > 0 } ?: live.durationSeconds * 1000L,
                    isActiveSet = true,
                    isPlaying = isPlaying,
                    currentTrackLabel = resolveMiniDeckPrimaryText(live, ownedTracklist, currentPositionMs),
                ),
            )
            // The saved session is rebuilt as a LivesetItem from its stored fields. It is shown
            // paused and without a track label.
            savedPlaybackState != null && savedPlaybackState.albumId.isNotBlank() -> listOf(
                ResumeCardItem(
                    set = LivesetItem(
                        id = savedPlaybackState.albumId,
                        title = savedPlaybackState.albumName,
                        djName = savedPlaybackState.artistName,
                        festivalName = savedPlaybackState.festivalName,
                        year = savedPlaybackState.year,
                        durationSeconds = savedPlaybackState.durationSeconds,
                        coverUrl = savedPlaybackState.coverUrl,
                        audioUrl = savedPlaybackState.audioUrl,
                    ),
                    positionMs = savedPlaybackState.positionMs,
                    durationMs = savedPlaybackState.durationSeconds * 1000L,
                    isActiveSet = false,
                    isPlaying = false,
                    currentTrackLabel = null,
                ),
            )
            else -> emptyList()
        }
    }
    val onOpenSet: (String) -> Unit = { id -> onNavigateToSet(id) }

    // Each section is a keyed item, so sections that come and go, such as the turntable, keep
    // their scroll identity.
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize().background(colors.paper).nestedScroll(nestedScrollConnection),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item(key = "top_bar") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.wl_dig_crate_kicker), modifier = Modifier.weight(1f), color = colors.ink, style = WLType.screenTitle)
                // Search does not filter here. It asks the host to open the catalogue with its
                // search field focused.
                IconButton(onClick = { onRequestFindOnCatalogue(CatalogueLaunchRequest(focusSearch = true)) }) {
                    Icon(Icons.Filled.Search, stringResource(R.string.wl_dig_search_cd), tint = colors.ink)
                }
                val notifications by NotificationManager.notifications.collectAsState()
                Box(contentAlignment = Alignment.TopEnd) {
                    DigTopBarNotificationIcon(colors)
                    // The dot shows whenever the notification list is non-empty.
                    if (notifications.isNotEmpty()) Box(Modifier.size(8.dp).clip(CircleShape).background(colors.pink))
                }
            }
        }
        // The turntable section appears only when there is a live or saved set to resume.
        if (resumeItems.isNotEmpty()) {
            item(key = "turntable") {
                OnTheTurntableItem(resumeItems, viewModel, onTogglePlayPause, onExpandPlayer) { set, pos -> onPlaySet(set, pos) }(this)
            }
        }
        // The item is always present but stays empty until the spotlight has loaded.
        item(key = "spotlight") {
            spotlight?.let {
                SpotlightCardItem(
                    it, onNavigateToDJ, scope, resumeItems, listState, currentPlayingSet, isPlaying,
                    onTogglePlayPause, onExpandPlayer, viewModel, activeFilter, surpriseSeed,
                )(this)
            }
        }
        item(key = "crate") {
            DigHomeItemContent(
                crateItems = crateItems,
                unsortedCount = unsortedCount,
                topFestivalChips = topFestivalChips,
                activeFilterState = activeFilter,
                surpriseSeed = surpriseSeed,
                crateTitle = stringResource(R.string.wl_dig_section_title),
                onOpenSet = onOpenSet,
                onOpenCatalogue = onRequestFindOnCatalogue,
                currentPlayingSet = currentPlayingSet,
                isPlaying = isPlaying,
                viewModel = viewModel,
                onTogglePlayPause = onTogglePlayPause,
                onExpandPlayer = onExpandPlayer,
            )
        }
        item(key = "festival_crates") {
            // The festival crates receive the same filter and seed states as the crate digger,
            // along with the list state and scope.
            with(DigFestivalCratesContent(onRequestFindOnCatalogue, unsortedCount, scope, resumeItems, listState, festivalGroups, svgImageLoader, activeFilter, surpriseSeed)) { Content() }
        }
        item(key = "djs") {
            // Only the first 12 DJs are shown. The full list is reached through
            // onRequestFindOnCatalogue.
            with(DigDjsContent(onRequestFindOnCatalogue, discoverDJs.take(12), onNavigateToDJ)) { Content() }
        }
        // Summarises the whole merged catalogue, not the filtered crate.
        item(key = "catalogue_summary") {
            CatalogueSummaryItem(fullCatalog, onRequestFindOnCatalogue)(this)
        }
    }
}

/** The sets on the turntable, one card each, in a horizontal row. */
@Composable
internal fun OnTheTurntableSection(
    items: List<ResumeCardItem>,
    viewModel: LivesetViewModel,
    onCardClick: (ResumeCardItem) -> Unit,
    onPlayPauseClick: (ResumeCardItem) -> Unit,
) {
    val colors = LocalWhiteLabelColors.current
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(
            stringResource(R.string.wl_dig_turntable_title),
            modifier = Modifier.padding(horizontal = WL.screenPadding),
            color = colors.ink, style = WLType.sectionHeader,
        )
        // Singular wording for one card. Otherwise the plural string is given the count.
        Text(
            if (items.size == 1) stringResource(R.string.wl_dig_in_progress_single) else stringResource(R.string.wl_dig_in_progress_plural, items.size),
            modifier = Modifier.padding(horizontal = WL.screenPadding),
            color = colors.ink2, style = WLType.small,
        )
        Spacer(Modifier.height(8.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = WL.screenPadding), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys come from each card's set id. Lazy lists require unique keys, so two cards for
            // the same set id would clash.
            items(items.size, key = ResumeCardItemKeyLookup({ it.set.id }, items), contentType = ItemTypeLookup(NullItemKey, items)) { index ->
                OnTheTurntableCardItem(index, items, viewModel, onCardClick, onPlayPauseClick)
            }
        }
    }
}
