/*
 * The Record Bag tab: hot cues of the bagged and downloaded sets, favourite track moments (with
 * the outbox sync banner), favourite sets and offline sets with their storage figures, each a
 * segment of one list built from the item contents of this folder.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.os.StatFs
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.SavedPlaybackState
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import kotlin.coroutines.cancellation.CancellationException

/** One card per pin, sets in the given order, each set's pins by time (A, B, C... in that order). */
internal fun buildRecordBagCueCards(sets: List<LivesetItem>, pinsBySet: Map<String, List<PinItem>>): List<RecordBagCueCardModel> =
    sets.flatMap { set ->
        pinsBySet[set.id].orEmpty().sortedBy { it.timestamp_seconds }.mapIndexed { i, pin ->
            RecordBagCueCardModel(
                pinId = pin.id,
                set = set,
                letter = ('A'.code + i % WL.cue.size).toChar(),
                colorIndex = i % WL.cue.size,
                cueStartSec = pin.timestamp_seconds.coerceAtLeast(0.0),
                label = pin.label?.takeIf { it.isNotBlank() } ?: formatTimecode(pin.timestamp_seconds.toLong()),
                catNo = formatTimecode(pin.timestamp_seconds.toLong()),
                contextLine = listOf(set.djName, set.festivalName.ifBlank { set.title }).filter { it.isNotBlank() }.joinToString(" · "),
                trackSpans = emptyList(),
            )
        }
    }

/**
 * Negative seconds are treated as 0, and hours appear only from 3600 up. For example, 125 gives
 * "2:05" and 3725 gives "1:02:05".
 */
private fun formatTimecode(sec: Long): String {
    val s = sec.coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * A single LazyColumn holds the header and whichever segment is selected. Changing the chip swaps
 * the items that follow the header.
 */
@Composable
fun RecordBagScreen(
    viewModel: LivesetViewModel,
    favoriteTracks: List<LivesetItem>,
    favoriteIds: Set<String>,
    downloadedTracks: List<LivesetItem>,
    downloadStatusMap: Map<String, DownloadStatus>,
    currentPlayingSet: LivesetItem?,
    currentTrackPins: List<PinItem>,
    savedPlaybackState: SavedPlaybackState?,
    isPlaying: Boolean,
    onPlaySet: (LivesetItem, Long?) -> Unit,
    onPlayPause: () -> Unit,
    onToggleFavorite: (LivesetItem) -> Unit,
    onRetryDownload: (LivesetItem) -> Unit,
    onSelectSetDetail: (String) -> Unit,
    nestedScrollConnection: NestedScrollConnection,
    bottomPadding: Dp,
    onPlayFavoriteAtTime: (TrackMomentSnapshot) -> Unit,
    onDeleteFavoriteMoment: (TrackMomentSnapshot) -> Unit,
    onSyncMomentsFromVault: () -> Unit,
) {
    val colors = LocalWhiteLabelColors.current
    val context = LocalContext.current
    // rememberSaveable keeps the chosen segment across configuration changes and process restore.
    var segment by rememberSaveable { mutableStateOf(RecordBagSegment.HOT_CUES) }
    // While this holds a set, the delete confirmation dialog below is shown for that set.
    val pendingDeleteSet = remember { mutableStateOf<LivesetItem?>(null) }
    val moments by viewModel.favoriteMoments.collectAsState()
    // Held as the State object itself: the banner reads its size here, and the moment items
    // receive the State directly.
    val pendingKeys = viewModel.pendingMomentOutboxKeys.collectAsState()
    val momentsLoading by viewModel.isFavoriteMomentsLoading.collectAsState()
    val syncError by viewModel.favoriteMomentsSyncError.collectAsState()

    // The current set comes first, then favourites, then downloads. distinctBy keeps the first
    // copy, so a set that is both favourited and downloaded appears once, at its favourite
    // position.
    val cueSets = remember(favoriteTracks, downloadedTracks, currentPlayingSet) {
        (listOfNotNull(currentPlayingSet) + favoriteTracks + downloadedTracks).distinctBy { it.id }
    }
    // Starts as an empty map and reloads whenever cueSets or currentTrackPins change.
    val pinsBySet by produceState(emptyMap<String, List<PinItem>>(), cueSets, currentTrackPins) {
        // Cancellation is rethrown so a restarted producer stops cleanly. Any other failure keeps
        // the last map already shown.
        val fetched = try {
            viewModel.fetchPinsForSetIds(cueSets.map { it.id })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            value
        }
        // The playing set uses the live currentTrackPins unless that list is empty. For example,
        // with 2 fetched pins and 3 live pins, 3 cards are built; with no live pins, the fetched
        // entry is used, or an empty list.
        value = currentPlayingSet?.let { fetched + (it.id to currentTrackPins.ifEmpty { fetched[it.id].orEmpty() }) } ?: fetched
    }
    // Cards are rebuilt only when the set list or the pin map changes.
    val cueCards = remember(cueSets, pinsBySet) { buildRecordBagCueCards(cueSets, pinsBySet) }
    // File sizes are read once per change of the downloaded list. A set with no file on disk
    // counts as 0 bytes.
    val sizeBySetId = remember(downloadedTracks) {
        downloadedTracks.associate { it.id to (OfflineStorage.getDownloadedFile(context, it.id)?.length() ?: 0L) }
    }
    // Free space on the volume holding filesDir, reread when the downloaded list changes. Any
    // failure reading it shows 0.
    val freeBytes = remember(downloadedTracks) { runCatching { StatFs(context.filesDir.path).availableBytes }.getOrDefault(0L) }
    // Looks the id up among the cue sets only. An unknown id does nothing.
    val playFromPosition: (String, Long) -> Unit = { setId, ms -> cueSets.firstOrNull { it.id == setId }?.let { onPlaySet(it, ms) } }

    // The bottom padding adds 24dp to the caller's inset so the last row can scroll clear of it.
    LazyColumn(
        Modifier.fillMaxSize().background(colors.paper).nestedScroll(nestedScrollConnection),
        contentPadding = PaddingValues(bottom = bottomPadding + 24.dp),
    ) {
        item(key = "bag_header") {
            Column(Modifier.padding(horizontal = WL.screenPadding, vertical = 12.dp)) {
                Text(stringResource(R.string.wl_bag_kicker), color = colors.ink2, style = WLType.kicker)
                Text(stringResource(R.string.wl_bag_title), color = colors.ink, style = WLType.screenTitle)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                    RecordBagSegment.entries.forEach { s ->
                        CatalogueChip(
                            label = when (s) {
                                RecordBagSegment.HOT_CUES -> "HOT CUES"
                                RecordBagSegment.TRACKS -> stringResource(R.string.wl_bag_seg_tracks)
                                RecordBagSegment.SETS -> stringResource(R.string.wl_bag_seg_sets)
                                RecordBagSegment.OFFLINE -> stringResource(R.string.wl_bag_seg_offline)
                            },
                            isSelected = segment == s,
                            onClick = { segment = s },
                        )
                    }
                }
            }
        }
        // Each segment prefixes its keys ("cue_", "moment_", "set_", "offline_"), so keys stay
        // distinct when the segment changes.
        when (segment) {
            // A cue key combines the set id and the pin id. Because cueSets has no duplicate ids,
            // two cards share a key only if the fetched pin list itself repeats an id.
            RecordBagSegment.HOT_CUES ->
                if (cueCards.isEmpty()) bagEmpty(R.string.wl_bag_cues_empty_title, R.string.wl_bag_cues_empty_body)
                else items(cueCards.size, key = { "cue_${cueCards[it].set.id}_${cueCards[it].pinId}" }, contentType = RecordBagCueCardItemsContentType(DefaultItemKey, cueCards)) { index ->
                    RecordBagCueCardItemsContent(cueCards, playFromPosition, context, onSelectSetDetail)(this, index)
                }
            RecordBagSegment.TRACKS -> {
                // The banner item is always emitted. RecordBagSyncBanner draws nothing when there
                // is no sync, pending item or error to show.
                item(key = "sync_banner") {
                    RecordBagSyncBanner(RecordBagTrackSyncBannerState(momentsLoading, pendingKeys.value.size, syncError), onSyncMomentsFromVault)
                }
                // A moment with a null momentKey is keyed by its index, so keys for such moments
                // shift when the list reorders.
                if (moments.isEmpty()) bagEmpty(R.string.wl_bag_tracks_empty_title, R.string.wl_bag_tracks_empty_body)
                else items(
                    moments.size,
                    key = { "moment_${moments[it].momentKey ?: it}" },
                    contentType = RecordBagTrackMomentItemsContentType(RecordBagTrackMomentItemsDefaultKey, moments),
                ) { index ->
                    RecordBagTrackMomentItemsContent(moments, onSelectSetDetail, onPlayFavoriteAtTime, onDeleteFavoriteMoment, pendingKeys)(this, index)
                }
            }
            RecordBagSegment.SETS ->
                if (favoriteTracks.isEmpty()) bagEmpty(R.string.wl_bag_sets_empty_title, R.string.wl_bag_sets_empty_body)
                else items(
                    favoriteTracks.size,
                    key = RecordBagSetItemsKey({ "set_${(it as LivesetItem).id}" }, favoriteTracks),
                    contentType = RecordBagSetItemsContentType(RecordBagSetItemsDefaultKey, favoriteTracks),
                ) { index ->
                    RecordBagSetItemsContent(
                        favoriteTracks, currentPlayingSet, downloadStatusMap, isPlaying, favoriteIds, onSelectSetDetail,
                        onPlayPause, onPlaySet, onToggleFavorite, onRetryDownload,
                    )(this, index)
                }
            RecordBagSegment.OFFLINE -> {
                // The storage card stays on screen even with no downloads. Its total is the sum of
                // the file sizes measured above.
                item(key = "storage") { OfflineStorageItem(downloadedTracks, sizeBySetId.values.sum(), freeBytes)(this) }
                if (downloadedTracks.isEmpty()) bagEmpty(R.string.wl_bag_offline_empty_title, R.string.wl_bag_offline_empty_body)
                else items(
                    downloadedTracks.size,
                    key = LivesetItemKeyAt({ "offline_${(it as LivesetItem).id}" }, downloadedTracks),
                    contentType = LivesetItemContentTypeAt(NullSetItemKey, downloadedTracks),
                ) { index ->
                    OfflineSetItemContent(
                        downloadedTracks, currentPlayingSet, sizeBySetId, isPlaying, onSelectSetDetail, onPlayPause,
                        onPlaySet, pendingDeleteSet,
                    )(this, index)
                }
            }
        }
    }

    // Confirming removes the file and then asks the view model to reload the downloaded list,
    // which also refreshes the sizes and free space keyed on it. Both buttons and a dismiss clear
    // the pending set, which closes the dialog.
    pendingDeleteSet.value?.let { set ->
        AlertDialog(
            onDismissRequest = { pendingDeleteSet.value = null },
            title = { Text(stringResource(R.string.wl_bag_delete_offline_title), style = WLType.sectionHeader) },
            text = { Text(stringResource(R.string.wl_bag_delete_offline_body, set.title), style = WLType.body) },
            confirmButton = {
                TextButton(onClick = {
                    OfflineStorage.removeDownloadedTrack(context, set.id)
                    viewModel.loadDownloadedTracks(context)
                    pendingDeleteSet.value = null
                }) { Text(stringResource(R.string.wl_bag_delete_confirm), color = colors.pinkText) }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteSet.value = null }) { CancelButtonLabel(colors)(this) } },
        )
    }
}

/**
 * The key comes from the title resource, so each segment's empty item has its own key.
 */
private fun LazyListScope.bagEmpty(titleRes: Int, bodyRes: Int) {
    item(key = "empty_$titleRes") {
        val colors = LocalWhiteLabelColors.current
        Column(Modifier.fillMaxWidth().padding(WL.screenPadding)) {
            Text(stringResource(titleRes), color = colors.ink, style = WLType.sectionHeader)
            Text(stringResource(bodyRes), color = colors.ink2, style = WLType.body)
        }
    }
}

@Composable
private fun RecordBagSyncBanner(state: RecordBagTrackSyncBannerState, onSync: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    // The banner is hidden only when nothing is loading, nothing is pending and there is no error.
    if (!state.isLoading && state.pendingCount == 0 && state.errorMessage == null) return
    Row(Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding, vertical = 6.dp)) {
        // Loading text wins over the error, and the error wins over the pending count. For
        // example, an error with 3 pending moments shows the error message.
        Text(
            when {
                state.isLoading -> stringResource(R.string.wl_bag_tracks_syncing)
                state.errorMessage != null -> state.errorMessage
                else -> stringResource(R.string.wl_bag_tracks_outbox_pending, state.pendingCount)
            },
            modifier = Modifier.weight(1f), color = colors.ink2, style = WLType.small,
        )
        // The sync button is hidden while loading. With an error it reads retry; otherwise it
        // reads sync now.
        if (!state.isLoading) {
            TextButton(onClick = onSync) {
                Text(
                    stringResource(if (state.errorMessage != null) R.string.wl_bag_tracks_retry_sync else R.string.wl_bag_tracks_sync_now),
                    color = colors.pinkText, style = WLType.bodyBold,
                )
            }
        }
    }
}
