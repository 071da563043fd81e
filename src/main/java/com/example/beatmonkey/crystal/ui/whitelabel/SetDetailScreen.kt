/*
 * The set page: top bar, hero sleeve with its vinyl, DJ and festival header, meta pills, primary
 * and round actions, the waveform, and the tracklist / cues / more tabs, assembled from the item
 * contents of this folder. Its sheets are the track menu, the identify dialog of an ID track, the
 * add-tracklist dialog and the share dialog.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.SavedPlaybackState
import com.example.beatmonkey.crystal.ui.components.shareWithRecordingLink
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import kotlinx.coroutines.launch

/**
 * Builds the set page for albumId. It collects the view model's flows and resolves one LivesetItem
 * from several sources in a fixed priority. It takes the tracklist from the view model when that
 * owns this album, and otherwise loads its own copy. From the tracklist and pins it derives rows,
 * waveform spans and cue cards, then hands everything to SetDetailListContent. Dialogs and sheets
 * are driven by state holders remembered per albumId, so moving to another set resets them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetDetailScreen(
    albumId: String,
    viewModel: LivesetViewModel,
    currentPlayingSet: LivesetItem?,
    isPlaying: Boolean,
    currentPosition: Long,
    totalDuration: Long,
    savedPlaybackState: SavedPlaybackState?,
    favoriteIds: Set<String>,
    favoriteTracks: List<LivesetItem>,
    downloadedTracks: List<LivesetItem>,
    downloadStatusMap: Map<String, DownloadStatus>,
    onBack: () -> Unit,
    onDjClick: (String) -> Unit,
    onFestivalClick: (String) -> Unit,
    onAlbumClick: (String) -> Unit,
    onPlaySet: (LivesetItem, Long?) -> Unit,
    onTogglePlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    nestedScrollConnection: NestedScrollConnection,
    modifier: Modifier = Modifier,
) {
    val colors = LocalWhiteLabelColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each flow is collected here, so a new emission recomposes the whole screen and recomputes
    // every value derived below.
    val albumSongs by viewModel.albumSongsMap.collectAsState()
    val recentAlbums by viewModel.recentAlbums.collectAsState()
    val discoverAlbums by viewModel.discoverAlbums.collectAsState()
    val vmTracklist by viewModel.tracklist.collectAsState()
    val tracklistOwnerId by viewModel.tracklistOwnerId.collectAsState()
    val vmTracklistLoading by viewModel.isTracklistLoading.collectAsState()
    // Kept as State objects rather than delegated values, so children receive the holder itself
    // and read the current value when they use it.
    val favoriteMomentKeys = viewModel.favoriteMomentKeys.collectAsState()
    val favoriteMoments = viewModel.favoriteMoments.collectAsState()

    // Fetches only when the map has no entry for this album; an entry that is an empty list is not
    // null, so it does not fetch again. The effect reruns only when albumId changes.
    LaunchedEffect(albumId) { if (albumSongs[albumId] == null) viewModel.fetchAlbumSongs(albumId) }

    val matchedFavoriteTrack = favoriteTracks.firstOrNull { it.id == albumId }
    val resolvedOfflineTrack = downloadedTracks.firstOrNull { it.id == albumId }
    // True on an exact id match or when the view model treats the two ids as the same set, so the
    // page still counts as current if the player holds a different id for it.
    val isCurrentSet = currentPlayingSet != null && (currentPlayingSet.id == albumId || viewModel.areSetIdsEquivalent(currentPlayingSet.id, albumId))
    val resolvedSongFallback = remember(albumId) { mutableStateOf<LivesetItem?>(null) }
    // The catalogue is rebuilt only when either album list changes, not on each recomposition.
    val fullCatalog = remember(recentAlbums, discoverAlbums) { buildDigCrateCatalog(recentAlbums, discoverAlbums) }
    // Never null: album songs first, then the favourite, then the download, then the playing set
    // (only when it is this set). The last fallback is a synthetic item built from the catalogue
    // entry with duration 0. With no catalogue entry, every text field of that item is empty and
    // only the id is set.
    val resolvedLiveset: LivesetItem = albumSongs[albumId]?.firstOrNull()
        ?: matchedFavoriteTrack ?: resolvedOfflineTrack ?: currentPlayingSet?.takeIf { isCurrentSet }
        ?: fullCatalog.firstOrNull { it.id == albumId }.let { crate ->
            LivesetItem(id = albumId, title = crate?.rawTitle.orEmpty(), djName = crate?.dj.orEmpty(), festivalName = crate?.festival.orEmpty(), year = crate?.year.orEmpty(), durationSeconds = 0L, coverUrl = crate?.artworkUrl.orEmpty())
        }
    // Prefers the catalogue entry; otherwise builds one from the resolved set, using the title as
    // event and festival source when festivalName is blank, and leaving artwork null.
    val crateItem = fullCatalog.firstOrNull { it.id == albumId } ?: CrateItem(
        id = albumId, catNo = "BM-0000", dj = resolvedLiveset.djName, event = resolvedLiveset.festivalName.ifBlank { resolvedLiveset.title },
        year = resolvedLiveset.year, durationLabel = formatCrateDuration(resolvedLiveset.durationSeconds), artworkUrl = null,
        festival = matchKnownFestivalOrNull(resolvedLiveset.festivalName.ifBlank { resolvedLiveset.title }), rawTitle = resolvedLiveset.title,
    )
    // The player's duration is in milliseconds and is used only for the playing set when positive;
    // for example, 3_600_000 gives 3600 s. Otherwise the stored duration is used, which is 0 for
    // the synthetic item.
    val effectiveDurationSec = if (isCurrentSet && totalDuration > 0) totalDuration / 1000 else resolvedLiveset.durationSeconds
    // Local tracklist, reload counter and loading flag start fresh for each album.
    val localTracklist = remember(albumId) { mutableStateOf<TracklistResponse?>(null) }
    val tracklistReloadTick = remember(albumId) { mutableIntStateOf(0) }
    val localTracklistLoading = remember(albumId) { mutableStateOf(false) }
    // Reruns on a new album, on each increment of tracklistReloadTick, and when resolvedLiveset's
    // id changes as better sources arrive.
    LaunchedEffect(albumId, tracklistReloadTick.intValue, resolvedLiveset.id) {
        // tracklistOwnerId is the value seen when the effect launched; a local load happens only
        // when the view model does not already own this album's tracklist.
        localTracklistLoading.value = tracklistOwnerId != albumId
        if (tracklistOwnerId != albumId) localTracklist.value = loadSetTracklistIsolated(context, resolvedLiveset, albumId)
        localTracklistLoading.value = false
    }
    // Uses the view model's tracklist when it owns this album, or when this set plays and one is
    // present; in every other case it uses the local copy.
    val tracklist = if (tracklistOwnerId == albumId || (isCurrentSet && vmTracklist != null)) vmTracklist else localTracklist.value
    // Loading shows only while there is nothing to display; the view model's loading flag counts
    // only for the playing set.
    val isTracklistLoading = tracklist == null && ((vmTracklistLoading && isCurrentSet) || localTracklistLoading.value)
    // Starts as an empty list and fetches once per album; any failure leaves the list empty.
    val pins by produceState(emptyList<PinItem>(), albumId) {
        value = runCatching { viewModel.fetchPinsForSetIds(listOf(albumId))[albumId].orEmpty() }.getOrDefault(emptyList())
    }
    // currentPosition is a key, so during playback the rows are rebuilt on each position update to
    // move the current row and its progress.
    val trackRows = remember(tracklist, effectiveDurationSec, isCurrentSet, currentPosition, pins) {
        buildSetTrackRowModels(tracklist, effectiveDurationSec, isCurrentSet, currentPosition, pins)
    }
    val trackSpans = remember(tracklist, effectiveDurationSec) { buildWaveformTrackSpans(tracklist, effectiveDurationSec) }
    val cueMarkers = remember(pins) { buildWaveformCueMarkers(pins) }
    // Rebuilt when either the pins or the rows change, because each card refers to the row that
    // its pin falls in.
    val cueCards = remember(pins, trackRows) { buildSetCueCards(pins, trackRows, crateItem.rawTitle) }
    // Once true, resolveSetPrimaryTapTargetMs stops resuming and starts from 0.
    val markedAsPlayedLocally = remember(albumId) { mutableStateOf(false) }
    // A saved position counts only for this album and only when it is above 0.
    val saved = savedPlaybackState?.takeIf { it.albumId == albumId && it.positionMs > 0 }
    // Example: this set playing gives PAUSE; this set loaded but paused gives RESUME; another set
    // saved at 120_000 ms gives RESUME with resumePositionMs 120_000; anything else gives PLAY.
    val primaryAction = SetPrimaryAction(
        kind = when {
            isCurrentSet && isPlaying -> SetPrimaryActionKind.PAUSE
            isCurrentSet || saved != null -> SetPrimaryActionKind.RESUME
            else -> SetPrimaryActionKind.PLAY
        },
        resumePositionMs = saved?.positionMs,
    )
    // Adapts onPlaySet to the non-null start position that the child contents take.
    val onPlayLiveset: (LivesetItem, Long) -> Unit = { set, ms -> onPlaySet(set, ms) }
    // The tab, menu row, identify row, followed IDs and dialog flags all reset when albumId
    // changes.
    val activeTab = remember(albumId) { mutableStateOf(SetDetailTab.TRACKLIST) }
    val activeTrackMenuRow = remember(albumId) { mutableStateOf<SetTrackRowModel?>(null) }
    val activeIdentifyRow = remember(albumId) { mutableStateOf<SetTrackRowModel?>(null) }
    val followedIdIndexes = remember(albumId) { mutableStateOf(emptySet<Int>()) }
    val showAddTracklistDialog = remember(albumId) { mutableStateOf(false) }
    val manualTracklistInput = remember(albumId) { mutableStateOf("") }
    val showShareSheet = remember(albumId) { mutableStateOf(false) }
    val showRefileSheet = remember(albumId) { mutableStateOf(false) }
    // Seeded from the set resolved at the first composition for this album; later changes to
    // resolvedLiveset do not reseed it.
    val verifiedYoutubeUrl = remember(albumId) { mutableStateOf(resolvedLiveset.youtubeUrl) }
    val vinylAlbumId = rememberVinylAlbumId(albumId, viewModel)
    // The vinyl slides from 0 to 1 over 600 ms each time a new album opens.
    val vinylSlide = remember(albumId) { Animatable(0f) }
    LaunchedEffect(albumId) { vinylSlide.animateTo(1f, tween(600)) }
    // Same DJ, compared case-insensitively, excluding this set.
    val otherSets = remember(fullCatalog, crateItem) {
        fullCatalog.filter { it.id != albumId && it.dj.equals(crateItem.dj, true) }.map { toPlainSetItem(it) }
    }
    // Same festival, compared exactly, but a different DJ. The list is empty when the crate has no
    // festival or a blank one.
    val alsoAtSets = remember(fullCatalog, crateItem) {
        val fest = crateItem.festival
        if (fest.isNullOrBlank()) emptyList()
        else fullCatalog.filter { it.id != albumId && it.festival == fest && !it.dj.equals(crateItem.dj, true) }.map { toPlainSetItem(it) }
    }
    // Offline when the set is in the downloaded list or its status reads DOWNLOADED.
    val isOffline = resolvedOfflineTrack != null || downloadStatusMap[albumId] == DownloadStatus.DOWNLOADED

    // The ID count is taken from the rows here. Progress is passed in seconds only for the playing
    // set; for example, 90_500 ms gives 90.5f. For any other set it is null.
    LazyColumn(
        modifier.fillMaxSize().background(colors.paper).nestedScroll(nestedScrollConnection),
        contentPadding = PaddingValues(bottom = 32.dp),
        content = SetDetailListContent(
            isOffline, otherSets, alsoAtSets, cueCards, trackRows, onBack, crateItem, colors, vinylSlide, onDjClick, vinylAlbumId,
            markedAsPlayedLocally, onFestivalClick, effectiveDurationSec, trackRows.count { it.isId }, isCurrentSet, verifiedYoutubeUrl,
            primaryAction, isPlaying, onTogglePlayPause, currentPosition, activeTrackMenuRow, onSeek, isTracklistLoading,
            resolvedOfflineTrack, onPlaySet, resolvedLiveset, viewModel, albumId, albumId in favoriteIds, currentPlayingSet,
            showAddTracklistDialog, matchedFavoriteTrack, context, downloadStatusMap[albumId] == DownloadStatus.DOWNLOADING,
            downloadStatusMap, activeIdentifyRow, trackSpans, cueMarkers, if (isCurrentSet) currentPosition / 1000f else null,
            activeTab, followedIdIndexes, showShareSheet, showRefileSheet, resolvedSongFallback, scope, favoriteMomentKeys,
            favoriteMoments, onAlbumClick,
        ),
    )

    // The track menu sheet shows while a row is selected; dismissing it clears the selection.
    activeTrackMenuRow.value?.let { row ->
        ModalBottomSheet(onDismissRequest = { activeTrackMenuRow.value = null }, containerColor = colors.sheetBg) {
            SetDetailScreenSheetContent(
                row, colors, albumId, crateItem, activeTrackMenuRow, resolvedLiveset, matchedFavoriteTrack,
                resolvedOfflineTrack, resolvedSongFallback, isCurrentSet, currentPlayingSet, viewModel, context, albumId,
                markedAsPlayedLocally, onSeek, isPlaying, onTogglePlayPause, onPlayLiveset, verifiedYoutubeUrl, scope,
                activeIdentifyRow, favoriteMomentKeys, favoriteMoments,
            )
        }
    }

    // The identify dialog state is keyed on the row, so opening another row starts with empty
    // fields.
    activeIdentifyRow.value?.let { row ->
        val artist = remember(row) { mutableStateOf("") }
        val title = remember(row) { mutableStateOf("") }
        val isSubmitting = remember(row) { mutableStateOf(false) }
        // Recognise: the track at the row's cue is looked up in the background; a notification offers to apply it.
        val identifying = remember(row) { mutableStateOf(emptySet<String>()) }
        val notifying = remember(row) { mutableStateOf(emptySet<String>()) }
        // Tapping outside closes the dialog only while no save is in progress; the Cancel button
        // closes it regardless. Save is enabled only with a non-blank artist and title. Save sets
        // isSubmitting before launching, which disables a second tap.
        AlertDialog(
            onDismissRequest = { if (!isSubmitting.value) activeIdentifyRow.value = null },
            title = { Text(stringResource(R.string.wl_set_id_manual_title), style = WLType.sectionHeader) },
            text = {
                Column {
                    TextButton(
                        enabled = identifying.value.isEmpty(),
                        onClick = SetTrackRowAction(row, crateItem, context, resolvedLiveset, scope, identifying, "", notifying),
                    ) { Text(stringResource(R.string.wl_set_id_recognise)) }
                    Text(stringResource(if (notifying.value.isEmpty()) R.string.wl_set_id_recognise_sub else R.string.wl_set_trk_identify_started), style = WLType.small, color = colors.ink2)
                    Text(stringResource(R.string.wl_set_id_manual_sub), style = WLType.small, color = colors.ink2)
                    OutlinedTextField(artist.value, { artist.value = it }, label = { Text(stringResource(R.string.wl_set_id_manual_artist)) }, singleLine = true)
                    OutlinedTextField(title.value, { title.value = it }, label = { Text(stringResource(R.string.wl_set_id_manual)) }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !isSubmitting.value && artist.value.isNotBlank() && title.value.isNotBlank(),
                    onClick = {
                        isSubmitting.value = true
                        val action = IdentifySetTrackAction(
                            context, isCurrentSet, viewModel, row, artist.value.trim(), title.value.trim(), albumId,
                            localTracklist, resolvedLiveset, albumId, activeIdentifyRow, isSubmitting,
                        )
                        scope.launch { action.run() }
                    },
                ) { Text(stringResource(R.string.wl_set_id_manual_save)) }
            },
            dismissButton = { TextButton(onClick = { activeIdentifyRow.value = null }) { CancelButtonLabel(colors)(this) } },
        )
    }

    // Dismissing the add-tracklist dialog also clears the typed URL. The confirm button receives
    // localTracklist and tracklistReloadTick, the inputs of the loading effect above.
    if (showAddTracklistDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddTracklistDialog.value = false; manualTracklistInput.value = "" },
            title = { Text(stringResource(R.string.wl_set_add_tl_title), style = WLType.sectionHeader) },
            text = { SetDetailScreenTracklistBody(colors, crateItem, manualTracklistInput) },
            confirmButton = {
                AddTracklistConfirmButton(
                    manualTracklistInput, isCurrentSet, viewModel, resolvedLiveset, context, scope, albumId,
                    localTracklist, tracklistReloadTick, showAddTracklistDialog, colors,
                ).invoke()
            },
            dismissButton = { SetDetailScreenTextButton(showAddTracklistDialog, manualTracklistInput, colors) },
        )
    }

    // The share dialog offers a link from the start and, for the playing set, one from the current
    // position.
    if (showShareSheet.value) {
        val shareTitle = stringResource(R.string.wl_set_share_title)
        // Closes the dialog first, then shares. The text is "DJ – title", with blank parts
        // dropped, then a newline and the link; a DJ with a blank title gives just "DJ".
        fun share(seconds: Long) {
            showShareSheet.value = false
            // Falls back to albumId when the resolved set has a blank id.
            shareWithRecordingLink(context, scope, resolvedLiveset.id.ifBlank { albumId }, seconds, shareTitle) { url ->
                listOf(crateItem.dj, crateItem.rawTitle).filter { it.isNotBlank() }.joinToString(" – ") + "\n" + url
            }
        }
        AlertDialog(
            onDismissRequest = { showShareSheet.value = false },
            title = { Text(shareTitle, style = WLType.sectionHeader) },
            text = {
                Column {
                    TextButton(onClick = { share(0L) }) { Text(stringResource(R.string.wl_set_share_from_start)) }
                    // Shown only for the playing set past 0. Seconds are truncated, so 95_800 ms
                    // shares from 95 s.
                    if (isCurrentSet && currentPosition > 0) {
                        TextButton(onClick = { share(currentPosition / 1000) }) { Text(stringResource(R.string.wl_set_share_from_pos)) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showShareSheet.value = false }) { CancelButtonLabel(colors)(this) } },
        )
    }
}

// The set page's list content (header, hero, DJ header, pills, actions, waveform, tabs and the active tab's rows),
// built in listScope from the values SetDetailListContent captured.
internal fun setDetailListItems(
    isOffline: Boolean, otherSets: List<CatalogueSetItem>, alsoAtSets: List<CatalogueSetItem>, cueCards: List<SetCueCardModel>,
    trackRows: List<SetTrackRowModel>, onBack: () -> Unit, crateItem: CrateItem, colors: WhiteLabelColors,
    vinylSlide: Animatable<Float, AnimationVector1D>, onDjClick: (String) -> Unit, vinylAlbumId: String,
    markedAsPlayedLocally: MutableState<Boolean>, onFestivalClick: (String) -> Unit, effectiveDurationSec: Long, idCount: Int,
    isCurrentSet: Boolean, verifiedYoutubeUrl: MutableState<String?>, primaryAction: SetPrimaryAction, isPlaying: Boolean,
    onTogglePlayPause: () -> Unit, currentPosition: Long, activeTrackMenuRow: MutableState<SetTrackRowModel?>, onSeek: (Long) -> Unit,
    isTracklistLoading: Boolean, resolvedOfflineTrack: LivesetItem?, onPlaySet: (LivesetItem, Long?) -> Unit,
    resolvedLiveset: LivesetItem, viewModel: LivesetViewModel, albumId: String, isFavorite: Boolean, currentPlayingSet: LivesetItem?,
    showAddTracklistDialog: MutableState<Boolean>, matchedFavoriteTrack: LivesetItem?, context: Context, isDownloading: Boolean,
    downloadStatusMap: Map<String, DownloadStatus>, activeIdentifyRow: MutableState<SetTrackRowModel?>,
    trackSpans: List<WaveformTrackSpan>, cueMarkers: List<WaveformCueMarker>, progressSec: Float?,
    activeTab: MutableState<SetDetailTab>, followedIdIndexes: MutableState<Set<Int>>, showShareSheet: MutableState<Boolean>,
    showRefileSheet: MutableState<Boolean>, resolvedSongFallback: MutableState<LivesetItem?>, scope: CoroutineScope,
    favoriteMomentKeys: State<Set<String>>, favoriteMoments: State<List<TrackMomentSnapshot>>, onAlbumClick: (String) -> Unit,
    listScope: LazyListScope,
): Unit = with(listScope) {
    // Same adapter as in the screen, narrowing the start position to non-null.
    val onPlayLiveset: (LivesetItem, Long) -> Unit = { set, ms -> onPlaySet(set, ms) }
        // Fixed string keys keep each section's state stable across recompositions; the order of
        // these calls is the order on the page.
        item(key = "top_bar") { SetDetailHeaderItem(onBack, crateItem, colors) }
    item(key = "hero") { HeroVinylItemContent(crateItem, vinylAlbumId, vinylSlide)(this) }
    item(key = "dj_header") {
        SetDetailDjHeaderItem(colors, crateItem, crateItem.festival, null, crateItem.dj, null, onDjClick, onFestivalClick, showRefileSheet)
    }
    item(key = "pills") {
        SetDetailPillsItem(isOffline, effectiveDurationSec, trackRows, idCount, isTracklistLoading, verifiedYoutubeUrl.value)
    }
    item(key = "actions") {
        SetDetailScreenItemContent(
            colors, primaryAction, isCurrentSet, effectiveDurationSec, currentPosition, markedAsPlayedLocally,
            onTogglePlayPause, onSeek, isPlaying, resolvedOfflineTrack, onPlayLiveset, resolvedLiveset, viewModel, albumId,
            isFavorite, matchedFavoriteTrack, resolvedSongFallback, currentPlayingSet, context, isOffline,
            isDownloading, downloadStatusMap, showShareSheet,
        )
    }
    item(key = "waveform") {
        with(
            SetDetailWaveformItem(
                albumId, effectiveDurationSec, trackSpans, cueMarkers,
                progressSec, markedAsPlayedLocally, isCurrentSet, onSeek,
                isPlaying, onTogglePlayPause, resolvedOfflineTrack, onPlaySet, resolvedLiveset, viewModel,
            ),
        ) { Content() }
    }
    item(key = "tabs") { with(SetDetailTabRowItem(trackRows, cueCards, activeTab)) { Content() } }
    // Only the active tab's rows follow the tab row; switching tabs replaces them.
    when (activeTab.value) {
        SetDetailTab.TRACKLIST -> when {
            // Loading is checked before emptiness, so the empty prompt appears only after loading
            // ends with no rows.
            isTracklistLoading -> item(key = "tl_loading") { with(SetLoadingRowItem(colors)) { Content() } }
            // The empty state opens the add-tracklist dialog through showAddTracklistDialog.
            trackRows.isEmpty() -> item(key = "tl_empty") { with(SetEmptyTracklistItem(showAddTracklistDialog)) { Content() } }
            else -> items(
                trackRows.size,
                key = SetDetailTrackRowKey({ "row_${(it as SetTrackRowModel).index}" }, trackRows),
                contentType = SetDetailTrackRowContentType(SetDetailNullContentType, trackRows),
            ) { index ->
                SetDetailTrackRowItem(
                    trackRows, albumId, crateItem, context, markedAsPlayedLocally, isCurrentSet, onSeek, isPlaying,
                    onTogglePlayPause, resolvedOfflineTrack, onPlayLiveset, resolvedLiveset, viewModel, albumId,
                    activeIdentifyRow, followedIdIndexes, activeTrackMenuRow, matchedFavoriteTrack, resolvedSongFallback,
                    currentPlayingSet, scope, favoriteMomentKeys, favoriteMoments,
                )(this, index)
            }
        }
        // Card keys join the pin id with the card position, so two cards with the same pin id
        // still get distinct keys.
        SetDetailTab.CUES ->
            if (cueCards.isEmpty()) item(key = "cues_empty") {
                Column(Modifier.fillMaxWidth().padding(WL.screenPadding)) {
                    Text(stringResource(R.string.wl_set_cues_empty_title), color = colors.ink, style = WLType.sectionHeader)
                    Text(stringResource(R.string.wl_set_cues_empty_body), color = colors.ink2, style = WLType.body)
                }
            } else items(cueCards.size, key = { "cue_${cueCards[it].pin.id}_$it" }, contentType = { SetCueCardContentType(cueCards[it]) }) { index ->
                SetCueCardItemContent(
                    cueCards, albumId, crateItem, effectiveDurationSec, trackSpans, markedAsPlayedLocally, isCurrentSet,
                    onSeek, isPlaying, onTogglePlayPause, resolvedOfflineTrack, onPlayLiveset, resolvedLiveset, viewModel,
                )(this, index)
            }
        // The DJ link row always appears. Below it comes either the DJ's other sets or a single
        // placeholder row.
        SetDetailTab.MORE -> {
            item(key = "dj_link") { DjLinkRowItem(crateItem, colors, onDjClick, crateItem.dj) }
            if (otherSets.isEmpty()) item(key = "no_other") { NoOtherSetsItem(colors) }
            else items(
                otherSets.size,
                key = SetDetailOtherSetKey({ "other_${(it as CatalogueSetItem).crateItem.id}" }, otherSets),
                contentType = SetDetailOtherSetContentType(SetDetailNullContentType, otherSets),
            ) { index ->
                SetDetailSetRowItem(otherSets) { onAlbumClick(it.crateItem.id) }(this, index)
            }
            // The also-at header and its rows appear only when the list is non-empty. Their keys
            // use the "also_" prefix, so they stay apart from the "other_" rows.
            if (alsoAtSets.isNotEmpty()) {
                item(key = "also_at") { AlsoAtHeaderItem(crateItem.festival.orEmpty(), colors) }
                items(
                    alsoAtSets.size,
                    key = ItemKeyLookup({ "also_${(it as CatalogueSetItem).crateItem.id}" }, alsoAtSets),
                    contentType = ItemContentTypeLookup(NoContentTypeFunction, alsoAtSets),
                ) { index ->
                    SetDetailSetRowItem(alsoAtSets) { onAlbumClick(it.crateItem.id) }(this, index)
                }
            }
        }
    }
}

/**
 * Turns a catalogue entry into a plain row with duration 0 and every playback, download and
 * progress flag off.
 */
private fun toPlainSetItem(crate: CrateItem) = CatalogueSetItem(
    crateItem = crate, durationSeconds = 0L, isNew = false, isPlaying = false, isOnDeck = false, isOffline = false,
    isDownloading = false, isInBag = false, progressFraction = null, hasPlaybackProgress = false,
)
