/*
 * The overlays the booth player opens: the tracklist sheet, the identify sheet of an ID track,
 * the overflow menu, the replace-tracklist and share dialogs, the artist bio, and the output
 * chooser (phone, a Cast device, or a Sonos speaker), plus the small controls of the tracklist
 * sheet.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosUncertainCleanupPolicy
import com.example.beatmonkey.crystal.ui.ArtistBiographySheet
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.components.shareWithRecordingLink
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelColors
import com.google.android.gms.cast.framework.CastContext
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts the booth's state to BoothTracklistSheetOverlay. The set id, title and DJ come from
 * currentSet, and the position is narrowed to Float seconds. A follow toggle removes the key if it
 * is already in followedIdKeys and adds it otherwise, then hands the whole new set to the caller.
 * A jump in seconds becomes a seek in milliseconds, so 95 s seeks to 95000 ms. A favourite toggle
 * first builds a moment snapshot from the row and the set, then asks the view model to toggle it.
 */
@Composable
internal fun BoothTracklistSheet(
    state: BoothTracklistState,
    onStateChange: (BoothTracklistState) -> Unit,
    currentSet: LivesetItem,
    effectiveDurationSec: Long,
    currentPosSec: Double,
    trackSpans: List<WaveformTrackSpan>,
    cueMarkers: List<WaveformCueMarker>,
    trackRows: List<SetTrackRowModel>,
    currentTrackIdx: Int,
    filter: BoothTracklistFilter,
    onFilterChange: (BoothTracklistFilter) -> Unit,
    followedIdKeys: Set<String>,
    onFollowedIdKeysChange: (Set<String>) -> Unit,
    viewModel: LivesetViewModel,
    context: Context,
    onSeekToMs: (Long) -> Unit,
    onIdentifyRow: (SetTrackRowModel) -> Unit,
    isLoading: Boolean,
    favoriteMoments: List<TrackMomentSnapshot>,
    favoriteMomentKeys: Set<String>,
    modifier: Modifier = Modifier,
) = BoothTracklistSheetOverlay(
    state = state,
    onStateChange = onStateChange,
    setId = currentSet.id,
    setTitle = currentSet.title,
    artist = currentSet.djName,
    durationSec = effectiveDurationSec,
    currentSec = currentPosSec.toFloat(),
    trackSpans = trackSpans,
    cueMarkers = cueMarkers,
    trackRows = trackRows,
    isLoading = isLoading,
    currentTrackIdx = currentTrackIdx,
    filter = filter,
    onFilterChange = onFilterChange,
    followedIdKeys = followedIdKeys,
    onToggleFollow = { key -> onFollowedIdKeysChange(if (key in followedIdKeys) followedIdKeys - key else followedIdKeys + key) },
    favoriteMoments = favoriteMoments,
    favoriteMomentKeys = favoriteMomentKeys,
    onToggleTrackFavorite = { row ->
        val snap = buildSetTrackMomentSnapshot(currentSet.id, row, currentSet.title, currentSet.djName)
        if (!viewModel.toggleTrackMomentFavorite(snap)) {
            // A false result from toggleTrackMomentFavorite counts as a failure. The toast shows
            // the view model's current sync error message, or the fallback string resource when no
            // error is set.
            Toast.makeText(context, viewModel.favoriteMomentsSyncError.value ?: context.getString(R.string.wl_set_tl_fav_track_add_cd), Toast.LENGTH_SHORT).show()
        }
    },
    onJumpToSec = { sec -> onSeekToMs(sec * 1000L) },
    onIdentifyRow = onIdentifyRow,
    onRequestSubmitTracklistUrl = { url -> viewModel.submitManualTracklistUrl(currentSet.id, url, currentSet) },
    modifier = modifier,
)

/**
 * Passes straight through to BoothIdentifyDialog, with the current set as its item.
 */
@Composable
internal fun BoothIdentifySheet(currentSet: LivesetItem, row: SetTrackRowModel, viewModel: LivesetViewModel, onDismiss: () -> Unit) =
    BoothIdentifyDialog(item = currentSet, row = row, viewModel = viewModel, onDismiss = onDismiss)

/**
 * Maps the booth's state onto BoothSetMenuSheet. hasTracklist is true only when ownedTracklist has
 * at least one track; a null tracklist or null track list counts as zero. The YouTube subtitle is
 * derived from the lookup target and whether the lookup is still pending.
 */
@Composable
internal fun BoothOverflowSheet(
    currentSet: LivesetItem,
    catNo: String,
    youtubeTarget: BoothYoutubeTarget,
    youtubeLookupPending: Boolean,
    isSetOffline: Boolean,
    isSetDownloading: Boolean,
    ownedTracklist: TracklistResponse?,
    viewModel: LivesetViewModel,
    onOpenSetPage: () -> Unit,
    onOpenYoutube: () -> Unit,
    onShowArtistBio: () -> Unit,
    onReportTracklist: () -> Unit,
    onReplaceTracklist: () -> Unit,
    onMarkAsPlayed: (Long) -> Boolean,
    totalDurationMs: Long,
    onSeekToMs: (Long) -> Unit,
    onShare: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Read during composition because the action lambdas below are not composable and cannot read
    // LocalContext themselves. The toasts and startDownload use it.
    val context = LocalContext.current
    // Every action closes the menu first.
    fun then(action: () -> Unit): () -> Unit = { onDismissRequest(); action() }
    // onDismiss stays unwrapped because it is the dismissal itself. Every other action goes
    // through then, so the sheet is already closing when the action runs.
    BoothSetMenuSheet(
        catNo = catNo,
        djName = currentSet.djName,
        rawTitle = currentSet.title,
        youtubeSubtitle = boothYoutubeStatusText(youtubeTarget, youtubeLookupPending),
        isOffline = isSetOffline,
        isDownloading = isSetDownloading,
        hasTracklist = (ownedTracklist?.tracks?.size ?: 0) > 0,
        onDismiss = onDismissRequest,
        onOpenSetSleeve = then(onOpenSetPage),
        onShareSet = then(onShare),
        onYouTube = then(onOpenYoutube),
        onArtistBio = then(onShowArtistBio),
        onReportTracklist = then(onReportTracklist),
        onOffline = then {
            // Does nothing when the set is already offline or its download is running, but the
            // menu still closes because of the then wrapper.
            if (!isSetOffline && !isSetDownloading) {
                // A set with a blank audio URL has nothing to download, so a toast is shown
                // instead of calling startDownload.
                if (currentSet.audioUrl.isBlank()) Toast.makeText(context, context.getString(R.string.wl_set_audio_unavailable), Toast.LENGTH_SHORT).show()
                else viewModel.startDownload(context, currentSet)
            }
        },
        onReplaceTracklist = then(onReplaceTracklist),
        onMarkAsPlayed = then {
            // The callback receives the total duration in milliseconds. The toast appears only
            // when it returns true.
            if (onMarkAsPlayed(totalDurationMs)) Toast.makeText(context, context.getString(R.string.wl_set_mark_played_toast), Toast.LENGTH_SHORT).show()
        },
        onStartFromZero = then { onSeekToMs(0L) },
    )
}

/**
 * The typed text is owned by the caller through input and onInputChange. On confirm the text is
 * trimmed and submitted only if something is left. The dialog closes either way, including on an
 * empty entry.
 */
@Composable
internal fun ReplaceTracklistDialog(
    input: String,
    onInputChange: (String) -> Unit,
    viewModel: LivesetViewModel,
    currentSet: LivesetItem,
    context: Context,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.wl_set_menu_replace_tl), style = WLType.sectionHeader) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.wl_set_add_tl_body), style = WLType.small)
                // A single-line field, so the pasted URL cannot span lines. Every keystroke goes
                // back to the caller.
                OutlinedTextField(input, onInputChange, singleLine = true, placeholder = { Text(stringResource(R.string.wl_set_add_tl_placeholder)) })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val url = input.trim()
                if (url.isNotBlank()) {
                    // The set id is passed together with the whole set. The toast is shown right
                    // after the call returns, whatever the submission's later result.
                    viewModel.submitManualTracklistUrl(currentSet.id, url, currentSet)
                    Toast.makeText(context, context.getString(R.string.wl_set_add_tl_submitted), Toast.LENGTH_SHORT).show()
                }
                onDismiss()
            }) { Text(stringResource(R.string.wl_set_add_tl_confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.wl_set_add_tl_cancel)) } },
    )
}

/**
 * Offers two share offsets: from the start, or from the current position. The share text is the DJ
 * name and the festival name, using the set title when the festival name is blank. Blank parts are
 * dropped, the rest are joined with " – ", and a newline and the link follow. For example, DJ "A",
 * blank festival and title "B" give "A – B" followed by the URL.
 */
@Composable
internal fun BoothShareDialog(currentSet: LivesetItem, positionMs: Long, context: Context, scope: CoroutineScope, onDismiss: () -> Unit) {
    // Resolved during composition because stringResource is composable. The same string is reused
    // by the local share function and as the dialog title.
    val title = stringResource(R.string.wl_set_share_title)
    // Closes the dialog first, then leaves link creation and the share sheet to
    // shareWithRecordingLink in the given scope, with the offset in whole seconds.
    fun share(seconds: Long) {
        onDismiss()
        shareWithRecordingLink(context, scope, currentSet.id, seconds, title) { url ->
            listOf(currentSet.djName, currentSet.festivalName.ifBlank { currentSet.title }).filter { it.isNotBlank() }.joinToString(" – ") + "\n" + url
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = WLType.sectionHeader) },
        text = {
            Column {
                TextButton(onClick = { share(0L) }) { Text(stringResource(R.string.wl_set_share_from_start)) }
                // Negative positions are clamped to zero, then integer division drops the
                // milliseconds. For example, 125900 ms gives 125 s and -300 ms gives 0 s.
                TextButton(onClick = { share(positionMs.coerceAtLeast(0L) / 1000L) }) { Text(stringResource(R.string.wl_set_share_from_pos)) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.wl_set_add_tl_cancel)) } },
    )
}

/**
 * Passes the DJ name through as the biography's artist name.
 */
@Composable
internal fun ArtistBioSheet(djName: String, onDismiss: () -> Unit) = ArtistBiographySheet(artistName = djName, onDismiss = onDismiss)

/**
 * Where the sound goes: back to the phone, a Cast device (the system route chooser), or a Sonos
 * speaker found on the network or by IP, with a trust prompt for a new speaker's certificate,
 * volume and mute while one plays, and retry or acknowledge when stopping a speaker was not
 * confirmed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoothOutputSheet(onDismiss: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    val context = LocalContext.current
    // Each collectAsState call subscribes while the sheet is composed, and a change to any of
    // these flows recomposes the sheet.
    val isCasting by CastManager.isCasting.collectAsState()
    val castDeviceName by CastManager.castDeviceName.collectAsState()
    val isSonosActive by SonosManager.isSonosActive.collectAsState()
    val isConnecting by SonosManager.isConnecting.collectAsState()
    val activeSpeaker by SonosManager.activeSpeaker.collectAsState()
    val speakers by SonosManager.discoveredSpeakers.collectAsState()
    val isDiscovering by SonosManager.isDiscovering.collectAsState()
    val trustChallenge by SonosManager.pendingTrustChallenge.collectAsState()
    val volume by SonosManager.sonosVolume.collectAsState()
    val muted by SonosManager.isSonosMuted.collectAsState()
    val sonosError by SonosManager.sonosErrorMessage.collectAsState()
    val uncertainRooms by SonosManager.uncertainCleanupRooms.collectAsState()
    val isRetrying by SonosManager.isRetryingUncertainCleanup.collectAsState()
    // Kept across recompositions but not across the sheet leaving composition, so reopening the
    // sheet starts with an empty field.
    val manualIp = remember { mutableStateOf("") }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.sheetBg) {
        Column(Modifier.fillMaxWidth().padding(horizontal = WL.screenPadding, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.wl_output_chooser_cd), color = colors.ink, style = WLType.sectionHeader)
            // The status line is produced by the uncertain-cleanup policy from the connecting and
            // active flags, the active room name, the uncertain rooms and whether a retry is
            // running.
            Text(
                SonosUncertainCleanupPolicy.statusLine(isConnecting, isSonosActive, activeSpeaker?.roomName, uncertainRooms, isRetrying),
                color = colors.ink2, style = WLType.small,
            )
            // Selected only when neither Cast nor Sonos is active. A tap disconnects Sonos and
            // ends the Cast session, each only if the value read in this composition says it is
            // active.
            OutputRow("Phone", selected = !isCasting && !isSonosActive) {
                if (isSonosActive) SonosManager.disconnectToPhone()
                if (isCasting) CastManager.endSessionForTargetSwitch()
            }
            // While casting, the label carries the device name, with an empty name when it is
            // null. Otherwise it just reads "Cast".
            OutputRow(if (isCasting) stringResource(R.string.wl_booth_cast_playing, castDeviceName.orEmpty()) else "Cast", selected = isCasting) {
                // runCatching swallows any exception from getting the shared CastContext or
                // opening the chooser, so a failure leaves the sheet as it is.
                runCatching {
                    MediaRouteChooserDialog(context).apply {
                        // When no merged selector is available, return@runCatching leaves the
                        // block before show(), so no chooser appears.
                        routeSelector = CastContext.getSharedInstance(context).mergedSelector ?: return@runCatching
                    }.show()
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Sonos", modifier = Modifier.weight(1f), color = colors.ink, style = WLType.bodyBold)
                // Search is disabled while discovery runs, and the label shows an ellipsis
                // meanwhile.
                TextButton(onClick = { SonosManager.discoverSpeakers() }, enabled = !isDiscovering) { Text(if (isDiscovering) "…" else "Search") }
            }
            // One row per discovered speaker. A row is marked only when Sonos is active and its
            // uuid equals the active speaker's uuid.
            speakers.forEach { speaker ->
                OutputRow(speaker.roomName, selected = isSonosActive && activeSpeaker?.uuid == speaker.uuid) { SonosManager.selectSpeaker(speaker) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Holds the raw text. The IP button trims it before connecting and stays disabled
                // while the field is blank, including when it holds only whitespace.
                OutlinedTextField(manualIp.value, { manualIp.value = it }, modifier = Modifier.weight(1f), singleLine = true, placeholder = { Text("192.168.1.20") })
                TextButton(onClick = { SonosManager.connectManualIp(manualIp.value.trim()) }, enabled = manualIp.value.isNotBlank()) { Text("IP") }
            }
            // Names the active speaker's room, or "Sonos" when no speaker is set yet.
            if (isConnecting) Text(stringResource(R.string.wl_booth_output_connecting, activeSpeaker?.roomName ?: "Sonos"), color = colors.ink2, style = WLType.small)
            if (isSonosActive) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The slider works in 0..1 while the volume is in hundredths. The volume is
                    // divided by 100 for display, and the new value is multiplied back and
                    // truncated by toInt, so 0.456 becomes 45.
                    Slider(value = volume / 100f, onValueChange = { SonosManager.setVolume((it * 100).toInt()) }, modifier = Modifier.weight(1f))
                    // The switch means sound on, so it shows the inverse of muted and sends the
                    // inverse of its new state.
                    Switch(checked = !muted, onCheckedChange = { SonosManager.setMuted(!it) })
                }
            }
            // The error line is shown only while an error message is set.
            sonosError?.let { Text(it, color = colors.pinkText, style = WLType.small) }
            // Shown only while some room's cleanup is uncertain. Retry is disabled during a
            // running retry. OK acknowledges the risk for the journal snapshot taken at the moment
            // of the tap.
            if (uncertainRooms.isNotEmpty()) {
                Row {
                    TextButton(onClick = { SonosManager.retryUncertainCleanup() }, enabled = !isRetrying) { Text("Retry") }
                    TextButton(onClick = { SonosManager.acknowledgeUncertainRisk(SonosManager.uncertainJournalSnapshot()) }) { Text("OK") }
                }
            }
        }
    }

    // Drawn outside the bottom sheet whenever a trust challenge is pending. Dismissing or
    // cancelling rejects it, and OK confirms this exact challenge. The text shows the subject CN
    // and only the first 16 hex characters of the SHA-256 fingerprint.
    trustChallenge?.let { challenge ->
        AlertDialog(
            onDismissRequest = { SonosManager.rejectPendingTrust() },
            title = { Text(challenge.hostIp, style = WLType.sectionHeader) },
            text = { Text("${challenge.subjectCn}\nSHA-256 ${challenge.certSha256Hex.take(16)}…", style = WLType.small) },
            confirmButton = { TextButton(onClick = { SonosManager.confirmPendingTrust(challenge) }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { SonosManager.rejectPendingTrust() }) { Text(stringResource(R.string.wl_set_add_tl_cancel)) } },
        )
    }
}

/**
 * The full-width row is clickable. Selection is shown by a filled dot and the pink text colour, an
 * empty dot and ink otherwise.
 */
@Composable
private fun OutputRow(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalWhiteLabelColors.current
    Text(
        (if (selected) "● " else "○ ") + label,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
        color = if (selected) colors.pinkText else colors.ink,
        style = WLType.bodyBold,
    )
}

/** Icon of the size toggle: collapse while full, expand otherwise. */
@Composable
internal fun SheetToggleIcon(state: BoothTracklistState, colors: WhiteLabelColors) {
    // The same content description is used for both arrow directions.
    Icon(if (state == BoothTracklistState.FULL) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp, stringResource(R.string.wl_booth_tracklist_cd), tint = colors.ink)
}

@Composable
internal fun CloseIcon(colors: WhiteLabelColors) {
    Icon(Icons.Filled.Close, stringResource(R.string.wl_booth_collapse_cd), tint = colors.ink)
}

/**
 * A selected chip's label uses the onInk colour, an unselected one ink.
 */
@Composable
internal fun FilterChipContent(labelRes: Int, selected: Boolean, colors: WhiteLabelColors) {
    Text(
        stringResource(labelRes),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) colors.onInk else colors.ink,
        style = WLType.kicker,
    )
}

@Composable
internal fun AddTracklistLabel() {
    Text(stringResource(R.string.wl_booth_tracklist_add), style = WLType.bodyBold)
}

/** Label of the button that scrolls the tracklist back to the track playing now. */
@Composable
internal fun SyncButtonContent(colors: WhiteLabelColors) {
    // The icon has no content description, so the text alone labels the button for accessibility.
    Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.MyLocation, null, tint = colors.onInk)
        Text(stringResource(R.string.wl_booth_sync_to_now), color = colors.onInk, style = WLType.kicker)
    }
}

/** One row of the booth tracklist, by its index in the filtered rows. */
@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.BoothTracklistRow(
    index: Int,
    filteredRows: List<SetTrackRowModel>,
    setId: String,
    setTitle: String,
    djName: String,
    favoriteMomentKeys: Set<String>,
    favoriteMoments: List<TrackMomentSnapshot>,
    followedIdKeys: Set<String>,
    colors: WhiteLabelColors,
    context: Context,
    onSeekToMs: (Long) -> Unit,
    onIdentifyRow: (SetTrackRowModel) -> Unit,
    onToggleFollowId: (String) -> Unit,
    activeTrackMenuRow: androidx.compose.runtime.MutableState<SetTrackRowModel?>,
    onToggleFavoriteMoment: (SetTrackRowModel) -> Unit,
    scope: CoroutineScope,
) = BoothTracklistItemContent(
    filteredRows, setId, setTitle, djName, favoriteMomentKeys, favoriteMoments, followedIdKeys, colors, context,
    onSeekToMs, onIdentifyRow, onToggleFollowId, activeTrackMenuRow, onToggleFavoriteMoment, scope,
)(this, index)

/**
 * Dragging the sheet header: up by more than 48 px makes it full, down by more than 48 px halves a
 * full sheet and closes a half one.
 */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.dragSheet(
    state: BoothTracklistState,
    onStateChange: (BoothTracklistState) -> Unit,
) {
    // total is reset at each drag start and sums the vertical deltas in pixels, with negative
    // values meaning upward.
    var total = 0f
    // Each change is consumed, so the vertical drag is not also handled by anything else listening
    // for the same pointer.
    detectVerticalDragGestures(
        onDragStart = { total = 0f },
        onVerticalDrag = { change, dy -> change.consume(); total += dy },
        onDragEnd = {
            when {
                // An upward drag on a sheet that is already full does nothing. For example, total
                // -60 on a half sheet makes it full.
                total < -48f && state != BoothTracklistState.FULL -> onStateChange(BoothTracklistState.FULL)
                // Movements of 48 px or less in either direction change nothing. For example,
                // total 60 turns a full sheet into a half one and a half sheet into a closed one.
                total > 48f -> onStateChange(if (state == BoothTracklistState.FULL) BoothTracklistState.HALF else BoothTracklistState.CLOSED)
            }
        },
    )
}

/**
 * A negative index, such as -1 for a row that is not in the filtered list, is ignored and the list
 * does not move.
 */
internal suspend fun scrollToFilteredRow(listState: androidx.compose.foundation.lazy.LazyListState, index: Int) {
    if (index >= 0) listState.animateScrollToItem(index)
}
