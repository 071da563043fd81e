/*
 * Draws the full-screen booth player for one live set: a turntable platter, per-track and
 * whole-set timing, transport controls, an output status banner and a row of actions, with sheets
 * and dialogs layered on top. The caller supplies playback state as parameters and callbacks.
 * Cast, Sonos, tracklist, pin, favorite and download state is collected as Compose state from
 * singleton managers and the view model. The owned tracklist and pins become track spans and cue
 * markers, and on each recomposition the current track, progress, mix zone, platter and waveform
 * data are derived from those spans and the position. Seeks go through one helper that also
 * records an undo point, and a per-set YouTube lookup can hold a tap until its result arrives.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.beatmonkey.crystal.data.RecordingSourceResponse
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.PresetPlaylistResolver
import com.example.beatmonkey.crystal.data.PresetPreferencesRepository
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.data.UserPresetState
import com.example.beatmonkey.crystal.data.isValidNavidromeAlbumId
import com.example.beatmonkey.crystal.resolveOwnedTracklist
import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosUncertainCleanupPolicy
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import com.example.beatmonkey.crystal.ui.components.searchTrackOnSpotify
import com.example.beatmonkey.crystal.ui.components.shareTrack
import com.example.beatmonkey.crystal.ui.theme.LocalWhiteLabelColors
import com.example.beatmonkey.crystal.ui.theme.WL
import com.example.beatmonkey.crystal.ui.theme.WLType
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelBoothTheme
import com.example.beatmonkey.crystal.ui.theme.WhiteLabelTheme
import com.example.beatmonkey.crystal.ui.toTracklistTrack
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor
import com.example.beatmonkey.crystal.visualizer.ProjectMBridge
import com.example.beatmonkey.crystal.visualizer.ProjectMVisualizer
import com.google.android.gms.cast.framework.CastContext
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen holds no playback state of its own: position, duration and play state come from the
 * caller, and every change goes back out through the callbacks. openTracklistDirectly is a
 * one-shot request that the screen consumes and acknowledges through onTracklistDirectlyHandled.
 * When no ProjectMAudioProcessor is passed, Kotlin evaluates the default argument at each call, so
 * a new processor is created.
 */
@Composable
fun BoothPlayerScreen(
    currentSet: LivesetItem,
    isPlaying: Boolean,
    currentPositionMs: Long,
    totalDurationMs: Long,
    tracklist: TracklistResponse?,
    pins: List<PinItem>,
    isFavorite: Boolean,
    themeId: Int,
    onPlayPauseClick: () -> Unit,
    onMarkAsPlayed: (Long) -> Boolean,
    onSeekToMs: (Long) -> Unit,
    onSkipSeconds: (Int) -> Unit,
    onToggleFavorite: () -> Unit,
    onOpenSetPage: (String) -> Unit,
    onDismiss: () -> Unit,
    viewModel: LivesetViewModel,
    openTracklistDirectly: Boolean = false,
    onTracklistDirectlyHandled: () -> Unit = {},
    projectMAudioProcessor: ProjectMAudioProcessor = ProjectMAudioProcessor(),
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val colors = LocalWhiteLabelColors.current

    // Output state is read from the cast and Sonos singletons and drives both the cast icon tint
    // and the status banner below. Because these flows belong to shared objects, an output change
    // made elsewhere updates this screen too.
    val isCasting by CastManager.isCasting.collectAsState()
    val managerCastDeviceName by CastManager.castDeviceName.collectAsState()
    val isSonosActive by SonosManager.isSonosActive.collectAsState()
    val isSonosConnecting by SonosManager.isConnecting.collectAsState()
    val activeSonosSpeaker by SonosManager.activeSpeaker.collectAsState()
    val uncertainRooms by SonosManager.uncertainCleanupRooms.collectAsState()
    val isRetryingUncertain by SonosManager.isRetryingUncertainCleanup.collectAsState()
    // tracklistOwnerId is used twice: it feeds the ownership check below, and it is a key that
    // restarts the fetch effect when it changes.
    val isTracklistLoading by viewModel.isTracklistLoading.collectAsState()
    val tracklistOwnerId by viewModel.tracklistOwnerId.collectAsState()

    // Only use the tracklist when it belongs to the set on the turntable
    val ownedTracklist = remember(currentSet.id, tracklist, tracklistOwnerId) {
        // Recomputed only when the set id, the tracklist or its owner changes. The id comparison
        // is delegated to the view model, so ids that the view model treats as equivalent still
        // count as a match.
        resolveOwnedTracklist(currentSet.id, tracklist, tracklistOwnerId) { a, b ->
            viewModel.areSetIdsEquivalent(a, b)
        }
    }

    val favoriteMoments by viewModel.favoriteMoments.collectAsState()
    val favoriteMomentKeys by viewModel.favoriteMomentKeys.collectAsState()
    val downloadStatusMap by viewModel.downloadStatusMap.collectAsState()
    // Both flags read the same map entry, so a set with no entry is neither offline nor
    // downloading.
    val isSetOffline = downloadStatusMap[currentSet.id] == DownloadStatus.DOWNLOADED
    val isSetDownloading = downloadStatusMap[currentSet.id] == DownloadStatus.DOWNLOADING
    // The returned state is not kept, but reading it here makes the screen recompose whenever the
    // album map changes.
    viewModel.albumSongsMap.collectAsState()
    val vinylAlbumId = rememberVinylAlbumId(currentSet.id, viewModel)

    // Fall back to the live cast session when the manager has no device name
    val castDeviceName = managerCastDeviceName ?: remember(isCasting) {
        // Consulted only when the cast manager reports no device name. Any throwable from the cast
        // framework is caught and turned into null, so the banner falls through to its next case.
        // The result is remembered per isCasting value, so the session is read once each time
        // casting turns on.
        if (isCasting) {
            try {
                CastContext.getSharedInstance(context).sessionManager.currentCastSession?.castDevice?.friendlyName
            } catch (e: Throwable) {
                null
            }
        } else {
            null
        }
    }

    // Keyed on the set id, so switching sets closes the tracklist sheet and resets its filter and
    // followed ID keys.
    var sheetState by remember(currentSet.id) { mutableStateOf(BoothTracklistState.CLOSED) }
    var sheetFilter by remember(currentSet.id) { mutableStateOf(BoothTracklistFilter.ALL) }
    var followedIdKeys by remember(currentSet.id) { mutableStateOf(emptySet<String>()) }
    // Opening always lands in the half-height state. After that, the sheet moves itself between
    // states through onStateChange.
    val openTracklistSheet = { sheetState = BoothTracklistState.HALF }
    // Enabled only while the sheet is open. The first back press closes the sheet, and a later
    // press falls through to whatever handles back outside this screen.
    BackHandler(enabled = sheetState != BoothTracklistState.CLOSED) {
        sheetState = BoothTracklistState.CLOSED
    }

    // undoTargetMs holds the position to return to after a jump, or null when there is nothing to
    // undo. lastJumpAtMs exists to restart the hide timer below, since each jump writes a new
    // elapsed-realtime stamp.
    var undoTargetMs by remember(currentSet.id) { mutableStateOf<Long?>(null) }
    var lastJumpAtMs by remember(currentSet.id) { mutableLongStateOf(0L) }
    // Not keyed on the set, so this flag survives a set change, as do the output sheet, share
    // dialog, visualizer and YouTube lookup. The keyed state around them does not.
    var showOverflowMenu by remember { mutableStateOf(false) }
    var showReplaceTracklistDialog by remember(currentSet.id) { mutableStateOf(false) }
    var replaceTracklistInput by remember(currentSet.id) { mutableStateOf("") }
    var showOutputSheet by remember { mutableStateOf(false) }
    var showShareDialog by remember { mutableStateOf(false) }
    // Keyed on the DJ name rather than the set id, so the bio stays open across sets by the same
    // DJ.
    var showArtistBio by remember(currentSet.djName) { mutableStateOf(false) }
    var showTracklistReport by remember(currentSet.id) { mutableStateOf(false) }
    var showFullscreenVisualizer by remember { mutableStateOf(false) }
    var identifyRow by remember(currentSet.id) { mutableStateOf<SetTrackRowModel?>(null) }
    // Left unkeyed, so a lookup for an earlier set can still be held here. Every reader passes the
    // current set id to the helper it calls alongside this value.
    var youtubeLookup by remember { mutableStateOf<BoothYoutubeLookup?>(null) }
    // Incrementing this counter is the only way to rerun the lookup for the same set. It resets to
    // 0 on a set change, where the set id key restarts the lookup anyway.
    var youtubeLookupAttempt by remember(currentSet.id) { mutableStateOf(0) }
    // Holds a YouTube tap made while the lookup was still loading. It is stamped with
    // elapsedRealtime so the decision helper receives its age.
    var youtubePendingLaunch by remember(currentSet.id) { mutableStateOf<BoothYoutubePendingLaunch?>(null) }

    // These wrappers always hold the newest values. The long-lived effects and the
    // openYoutubeForCurrentSet closure therefore read current data without being restarted when
    // the position or set changes.
    val latestSet by rememberUpdatedState(currentSet)
    val latestPositionMs by rememberUpdatedState(currentPositionMs)
    val latestTotalDurationMs by rememberUpdatedState(totalDurationMs)
    // Read inside the pending-launch effect to report whether the screen is at least RESUMED at
    // the moment a decision is made.
    val youtubeLifecycle = LocalLifecycleOwner.current.lifecycle

    // Restarts whenever the set or the attempt count changes, which cancels any earlier run. It
    // publishes a LOADING entry first and then the fetched result. Each write passes through
    // shouldAcceptBoothYoutubeLookup with the latest set id, so a result arriving after the user
    // moved to another set can be refused rather than overwrite newer state.
    LaunchedEffect(currentSet.id, youtubeLookupAttempt) {
        // The id and attempt are captured once, so the loading entry and the fetch describe the
        // same request even if state changes during the suspension.
        val setId = currentSet.id
        val attempt = youtubeLookupAttempt
        val loading = BoothYoutubeLookup(setId, attempt, BoothYoutubeLookupStatus.LOADING)
        if (shouldAcceptBoothYoutubeLookup(youtubeLookup, loading, latestSet.id)) {
            youtubeLookup = loading
        }
        // Suspends while the source is fetched. The query is built inside
        // lookupBoothRecordingSource and passed to fetchBoothRecordingSource.
        val result = lookupBoothRecordingSource(setId, attempt) { query ->
            fetchBoothRecordingSource(query)
        }
        if (shouldAcceptBoothYoutubeLookup(youtubeLookup, result, latestSet.id)) {
            youtubeLookup = result
        }
    }

    // Both values are recomputed on every recomposition, so the button's preview target follows
    // the playback position as well as the lookup.
    val youtubeLookupPending = isBoothYoutubeLookupPending(youtubeLookup, currentSet.id)
    val youtubePreviewTarget = resolveBoothYoutubeTarget(
        currentSet.id,
        youtubeLookup,
        currentPositionMs,
        totalDurationMs,
        currentSet.djName,
        currentSet.title,
    )

    // A local function, so it closes over the screen state. The YouTube button, the overflow sheet
    // and the pending-launch effect all call it.
    fun openYoutubeForCurrentSet(fromPendingLaunch: Boolean) {
        // Reads the set through latestSet, so a call from the effect after a set change uses the
        // set now shown.
        val set = latestSet
        // While the lookup is still running, remember the request and open it once it is done
        if (!fromPendingLaunch && isBoothYoutubeLookupPending(youtubeLookup, set.id)) {
            // Returning here leaves the launch to the effect below, which reruns because
            // youtubePendingLaunch changed.
            youtubePendingLaunch = BoothYoutubePendingLaunch(set.id, youtubeLookupAttempt, SystemClock.elapsedRealtime())
            return
        }
        // Uses latestPositionMs and latestTotalDurationMs rather than the parameters, so a
        // deferred launch targets the position at the moment it fires.
        val target = resolveBoothYoutubeTarget(
            set.id,
            youtubeLookup,
            latestPositionMs,
            latestTotalDurationMs,
            set.djName,
            set.title,
        )
        // When opening fails, the attempt counter is incremented. That restarts the lookup effect
        // with a new attempt number and publishes a fresh LOADING entry.
        if (!openBoothYoutubeTarget(context, target)) {
            youtubeLookupAttempt += 1
        }
    }

    // Reruns whenever a pending launch is stored or the lookup changes, for example when LOADING
    // turns into a result. The helper also receives the current elapsed time and the lifecycle
    // state, and returns one of four outcomes.
    LaunchedEffect(youtubePendingLaunch, youtubeLookup) {
        val decision = decideBoothYoutubePendingLaunch(
            youtubePendingLaunch,
            latestSet.id,
            youtubeLookup,
            SystemClock.elapsedRealtime(),
            youtubeLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        )
        when (decision) {
            // NONE and WAIT leave any pending request in place. It is examined again on the next
            // change of either key.
            BoothYoutubePendingDecision.NONE, BoothYoutubePendingDecision.WAIT -> Unit
            BoothYoutubePendingDecision.DROP -> youtubePendingLaunch = null
            BoothYoutubePendingDecision.LAUNCH -> {
                // The pending request is cleared before launching, so the effect restart this
                // write triggers sees null. Passing fromPendingLaunch = true skips the pending
                // check, so the call cannot queue itself again.
                youtubePendingLaunch = null
                openYoutubeForCurrentSet(fromPendingLaunch = true)
            }
        }
    }

    // remember without keys keeps the same repository and resolver instances across recompositions
    // of this screen.
    val presetRepo = remember { PresetPreferencesRepository.getInstance(context) }
    val presetResolver = remember { PresetPlaylistResolver.getInstance(context) }
    // UserPresetState() is shown until the repository flow emits its first value.
    val presetState by presetRepo.presetStateFlow.collectAsState(initial = UserPresetState())
    val currentPresetName by ProjectMBridge.currentPreset.collectAsState()
    // Playlist paths are resolved again only when the preset state changes, not on every position
    // tick.
    val activePresetPaths = remember(presetState) { presetResolver.resolvePlaylistPaths(presetState) }

    // Keyed on the visualizer flag and the preset mode only. The playlist is pushed to the bridge
    // when the visualizer opens, or when the mode changes while it is open. Other preset edits,
    // such as favorites, do not restart the effect, and nothing is sent when no paths resolve.
    LaunchedEffect(showFullscreenVisualizer, presetState.mode) {
        if (showFullscreenVisualizer && activePresetPaths.isNotEmpty()) {
            ProjectMBridge.setPlaylist(activePresetPaths)
            ProjectMBridge.updateCurrentPreset()
        }
    }

    // Opens the sheet at half height and then acknowledges through the callback. The effect reruns
    // when the flag changes and does nothing while the flag is false.
    LaunchedEffect(openTracklistDirectly) {
        if (openTracklistDirectly) {
            openTracklistSheet()
            onTracklistDirectlyHandled()
        }
    }

    // Runs on each set change and whenever the tracklist owner changes. Pins are always refetched.
    // The tracklist is fetched only when isTracklistCurrentFor returns false for this set, passing
    // an empty string and the whole set.
    LaunchedEffect(currentSet.id, tracklistOwnerId) {
        viewModel.fetchPinsForTrack(currentSet.id)
        if (!viewModel.isTracklistCurrentFor(currentSet.id)) {
            viewModel.fetchTracklist("", currentSet)
        }
    }

    // The undo chip disappears 8 s after the last jump
    LaunchedEffect(lastJumpAtMs) {
        // The effect restarts on every new jump stamp, so a second jump within 8 s restarts the
        // countdown. The initial stamp of 0 with no undo target does nothing. Tapping undo clears
        // the target without a new stamp, so a running timer only writes null again.
        if (undoTargetMs != null) {
            delay(8000L)
            undoTargetMs = null
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the whole set, so the observer is replaced by one that captures the new set id. The
    // removal in onDispose stops old observers from refetching pins for an earlier set. Each
    // ON_RESUME, for example after returning from another app, refetches the pins.
    DisposableEffect(lifecycleOwner, currentSet) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.fetchPinsForTrack(currentSet.id)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Prefers the player's reported duration, then the set's stored duration, then 0. For example,
    // totalDurationMs = 3 600 900 gives 3600 s, because integer division drops the remainder.
    val baseDurationSec = when {
        totalDurationMs > 0L -> totalDurationMs / 1000L
        currentSet.durationSeconds > 0L -> currentSet.durationSeconds
        else -> 0L
    }
    // The effective duration also depends on the tracklist and pins. Every span, marker, clamp and
    // time readout below is measured against it rather than against baseDurationSec.
    val effectiveDurationSec = remember(baseDurationSec, ownedTracklist, pins) {
        resolveEffectiveWaveformDurationSec(baseDurationSec, ownedTracklist, pins)
    }
    // The position in fractional seconds, clamped into the effective duration. For example, 61 500
    // ms becomes 61.5 s, and an effective duration of 0 pins the position to 0.
    val currentPosSec = (currentPositionMs / 1000.0).coerceIn(0.0, effectiveDurationSec.toDouble())
    // Spans change only with the tracklist or the duration, so they are rebuilt rarely. Pins
    // become cue markers separately and only when the pin list changes.
    val trackSpans = remember(ownedTracklist, effectiveDurationSec) {
        buildWaveformTrackSpans(ownedTracklist, effectiveDurationSec)
    }
    val cueMarkers = remember(pins) { buildWaveformCueMarkers(pins) }
    // The platter gets slimmed copies. Each span keeps its start, end and ID flag, and each cue
    // keeps its moment plus a color resolved from its color index.
    val platterTracks = remember(trackSpans) {
        trackSpans.map { PlatterTrack(it.startSec.toDouble(), it.endSec.toDouble(), it.isId) }
    }
    val platterCues = remember(cueMarkers) {
        cueMarkers.map { PlatterCue(it.momentSec.toDouble(), resolveCueColor(it.colorIndex)) }
    }
    // Keyed on currentPositionMs, so the rows are rebuilt on every position update. The position
    // and a true flag are passed through to buildSetTrackRowModels.
    val trackRows = remember(ownedTracklist, currentPositionMs, effectiveDurationSec, pins) {
        buildSetTrackRowModels(ownedTracklist, effectiveDurationSec, true, currentPositionMs, pins)
    }
    // Finds the last span starting at or before the position. With spans starting at 0, 300 and
    // 620 s and the position at 450 s, the index is 1. Before the first span, or with no spans,
    // indexOfLast returns -1, which is raised to 0.
    val currentTrackIdx = remember(trackSpans, currentPosSec) {
        trackSpans.indexOfLast { it.startSec <= currentPosSec }.coerceAtLeast(0)
    }
    // getOrNull keeps an empty tracklist from throwing; with no rows, the current and next rows
    // are null and the texts fall back to the set. Rows and spans are indexed with the same
    // number, which matches only while both lists line up.
    val currentTrackRow = trackRows.getOrNull(currentTrackIdx)
    val nextTrackRow = trackRows.getOrNull(currentTrackIdx + 1)
    val currentSpan = trackSpans.getOrNull(currentTrackIdx)
    val inMixZone = isPositionInMixZone(currentPosSec, trackSpans)
    val hasTracklist = trackRows.isNotEmpty()
    val isCurrentId = currentTrackRow != null && currentTrackRow.isId
    // Without a current span, the whole set acts as one track, starting at 0 and ending at the
    // effective duration.
    val trackStartSec = currentSpan?.startSec?.toDouble() ?: 0.0
    val trackEndSec = currentSpan?.endSec?.toDouble() ?: effectiveDurationSec.toDouble()
    // Worked example: a span from 300 to 620 s with the position at 450 s gives offset 150,
    // elapsed 150, remaining 170 and progress 150 / 320 ≈ 0.47. Raising the length to at least 1 s
    // avoids dividing by zero on an empty span. The final clamp keeps the bar between 0 and 1.
    val trackOffsetSec = currentPosSec - trackStartSec
    val trackElapsedSec = trackOffsetSec.coerceAtLeast(0.0)
    val trackRemainingSec = (trackEndSec - currentPosSec).coerceAtLeast(0.0)
    val trackProgress = (trackOffsetSec / (trackEndSec - trackStartSec).coerceAtLeast(1.0)).toFloat().coerceIn(0f, 1f)

    // Derives a fixed label from the set id. The sign bit of the hash is masked off, the result is
    // reduced mod 8999 and shifted by 100, giving 100 to 9098. That number is zero-padded to four
    // digits, from "BM-0100" to "BM-9098", and the same id always yields the same label.
    val catNo = remember(currentSet.id) {
        "BM-%04d".format((currentSet.id.hashCode() and 0x7fffffff) % 8999 + 100)
    }

    // Seeks and remembers where playback was, so the jump can be undone
    val recordJumpAndSeek: (Long, Long) -> Unit = { targetMs, fromMs ->
        undoTargetMs = fromMs
        lastJumpAtMs = SystemClock.elapsedRealtime()
        onSeekToMs(targetMs)
    }

    // The booth theme wraps the main deck. The sheets and dialogs drawn later switch back to
    // WhiteLabelTheme with the caller's themeId.
    WhiteLabelBoothTheme {
        Box(modifier = modifier.fillMaxSize().background(colors.booth)) {
            // The blurred cover is skipped for a blank URL, leaving the plain booth color under
            // the gradient.
            if (currentSet.coverUrl.isNotBlank()) {
                AsyncImage(
                    model = currentSet.coverUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().blur(36.dp).alpha(0.22f),
                    contentScale = ContentScale.Crop,
                )
            }
            // The scrim darkens toward the bottom, from 72 % to 96 % booth color, so text over the
            // cover stays readable.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to colors.booth.copy(alpha = 0.72f),
                            0.5f to colors.booth.copy(alpha = 0.84f),
                            1f to colors.booth.copy(alpha = 0.96f),
                        )
                    )
            )

            // Insets are applied here, so every row in the deck clears the status and navigation
            // bars. The overlays drawn later are siblings of this column and are not padded by it.
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = WL.screenPadding),
                    verticalArrangement = Arrangement.SpaceBetween,
                ) {

                    // Top utility row
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(onClick = onDismiss, modifier = Modifier.size(WL.touchMin), content = BoothPlayerScreenCollapseIcon(colors).content)
                        // Tapping the title closes the player first and then opens the set page
                        // for the current id.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    onDismiss()
                                    onOpenSetPage(currentSet.id)
                                }
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                stringResource(R.string.wl_booth_now_on_turntable, catNo),
                                color = colors.boothInk2,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = WLType.catNo.copy(fontSize = 9.5.sp, letterSpacing = 1.2.sp),
                            )
                            // Falls back to the set title when the festival name is blank.
                            val venue = currentSet.festivalName.ifBlank { currentSet.title }
                            Text(
                                text = "${currentSet.djName} @ $venue",
                                color = colors.boothInk,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = WLType.bodyBold.copy(fontSize = 13.5.sp),
                            )
                        }
                        // The button receives the current target and pending flag. Its tap never
                        // opens directly; it goes through openYoutubeForCurrentSet, which may
                        // defer the launch.
                        BoothYoutubeButton(youtubePreviewTarget, youtubeLookupPending) {
                            openYoutubeForCurrentSet(fromPendingLaunch = false)
                        }
                        IconButton(onClick = { showOutputSheet = true }, modifier = Modifier.size(WL.touchMin)) {
                            // Tint priority: unresolved Sonos rooms (pink) win over an active cast
                            // or Sonos output (yellow), then a connection in progress, then idle.
                            Icon(
                                Icons.Default.Cast,
                                contentDescription = null,
                                tint = when {
                                    uncertainRooms.isNotEmpty() -> colors.pink
                                    isCasting || isSonosActive -> colors.yellow
                                    isSonosConnecting -> colors.boothInk2
                                    else -> colors.boothInk
                                },
                            )
                        }
                        IconButton(onClick = { showOverflowMenu = true }, modifier = Modifier.size(WL.touchMin)) {
                            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.wl_set_more_cd), tint = colors.boothInk)
                        }
                    }

                    // Output status banner
                    val outputStatusText: String?
                    val outputStatusInk: Color
                    val outputStatusBorder: Color
                    val outputStatusFill: Color
                    // Each branch assigns all four vals, which Kotlin requires before they are
                    // read. The branch order matches the icon tint, with unresolved rooms first.
                    // The final branch leaves the text null, which hides the banner.
                    when {
                        uncertainRooms.isNotEmpty() -> {
                            outputStatusText = SonosUncertainCleanupPolicy.statusLine(
                                isSonosConnecting,
                                isSonosActive,
                                activeSonosSpeaker?.roomName,
                                uncertainRooms,
                                isRetryingUncertain,
                            )
                            outputStatusInk = colors.pink
                            outputStatusBorder = colors.pink
                            outputStatusFill = colors.pink.copy(alpha = 0.14f)
                        }
                        // isNullOrBlank lets the compiler treat castDeviceName as non-null inside
                        // this branch.
                        isCasting && !castDeviceName.isNullOrBlank() -> {
                            outputStatusText = stringResource(
                                R.string.wl_booth_cast_playing,
                                castDeviceName.uppercase(Locale.ROOT),
                            )
                            outputStatusInk = colors.yellow
                            outputStatusBorder = colors.boothLine
                            outputStatusFill = colors.booth2
                        }
                        // activeSonosSpeaker is a delegated property and cannot be smart-cast, so
                        // the !! restates the null check made in this condition.
                        isSonosActive && activeSonosSpeaker != null -> {
                            outputStatusText = stringResource(
                                R.string.wl_booth_cast_playing,
                                activeSonosSpeaker!!.roomName.uppercase(Locale.ROOT),
                            )
                            outputStatusInk = colors.yellow
                            outputStatusBorder = colors.boothLine
                            outputStatusFill = colors.booth2
                        }
                        // When no speaker is known yet, the literal "Sonos" stands in for the room
                        // name.
                        isSonosConnecting -> {
                            outputStatusText = stringResource(
                                R.string.wl_booth_output_connecting,
                                (activeSonosSpeaker?.roomName ?: "Sonos").uppercase(Locale.ROOT),
                            )
                            outputStatusInk = colors.boothInk2
                            outputStatusBorder = colors.boothLine
                            outputStatusFill = colors.booth2
                        }
                        else -> {
                            outputStatusInk = colors.yellow
                            outputStatusBorder = colors.boothLine
                            outputStatusFill = colors.booth2
                            outputStatusText = null
                        }
                    }
                    // A null or blank line shows nothing. Tapping the banner opens the same output
                    // sheet as the cast icon.
                    if (!outputStatusText.isNullOrBlank()) {
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable { showOutputSheet = true },
                            shape = RoundedCornerShape(8.dp),
                            color = outputStatusFill,
                            border = BorderStroke(1.dp, outputStatusBorder),
                        ) {
                            Text(
                                outputStatusText,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                color = outputStatusInk,
                                style = WLType.timecode,
                            )
                        }
                    }

                    // Now playing
                    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                        // The kicker shows a 1-based track number out of the row count. For
                        // example, index 1 with 12 rows reads as track 2 of 12.
                        val kicker = if (hasTracklist) {
                            stringResource(R.string.wl_booth_now_track, currentTrackIdx + 1, trackRows.size)
                        } else {
                            stringResource(R.string.wl_booth_now_playing)
                        }
                        Text(kicker, color = colors.pink, style = WLType.kicker.copy(fontSize = 10.5.sp))
                        Spacer(Modifier.height(2.dp))
                        // For an ID track, the screen shows the ID title and a search chip that
                        // opens the identify sheet for this row, instead of a title and artist.
                        if (isCurrentId && currentTrackRow != null) {
                            Text(
                                stringResource(R.string.wl_set_tl_id_title),
                                color = colors.boothInk,
                                maxLines = 1,
                                style = WLType.handwrittenId,
                            )
                            Spacer(Modifier.height(6.dp))
                            Surface(
                                modifier = Modifier.clickable { identifyRow = currentTrackRow },
                                shape = RoundedCornerShape(20.dp),
                                color = colors.boothInk,
                            ) {
                                Icon(
                                    Icons.Default.Search,
                                    contentDescription = stringResource(R.string.wl_booth_what_is_this),
                                    tint = colors.booth,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                                )
                            }
                        } else {
                            // A blank or missing track title or artist falls back to the set title
                            // or the DJ name.
                            val title = currentTrackRow?.title?.takeUnless { it.isBlank() } ?: currentSet.title
                            val artist = currentTrackRow?.artist?.takeUnless { it.isBlank() } ?: currentSet.djName
                            Text(
                                title.uppercase(Locale.ROOT),
                                color = colors.boothInk,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = WLType.nowTrack,
                            )
                            Text(
                                artist,
                                color = colors.boothInk2,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = WLType.body.copy(fontSize = 14.5.sp),
                            )
                        }
                    }

                    // Turntable
                    BoxWithConstraints(
                        modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Sized to the smaller of the available width and height, so the platter
                        // stays square. A scrub passes the position from this composition as its
                        // undo point, and a tap toggles play.
                        TurntablePlatter(
                            durationSec = effectiveDurationSec.toDouble(),
                            position = { currentPosSec },
                            isPlaying = isPlaying,
                            tracks = platterTracks,
                            cues = platterCues,
                            coverUrl = currentSet.coverUrl,
                            setId = vinylAlbumId,
                            catNo = catNo,
                            onSeek = { targetSec, fromSec -> recordJumpAndSeek((targetSec * 1000).toLong(), (fromSec * 1000).toLong()) },
                            onTogglePlay = onPlayPauseClick,
                            onSkip = onSkipSeconds,
                            modifier = Modifier.size(minOf(maxWidth, maxHeight)),
                        )
                    }

                    // Undo chip for the last jump
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Visible while an undo target exists. Undo seeks through onSeekToMs
                        // rather than recordJumpAndSeek, so it records no new undo point, and then
                        // clears the target.
                        androidx.compose.animation.AnimatedVisibility(visible = undoTargetMs != null, enter = fadeIn(), exit = fadeOut()) {
                            TextButton(onClick = {
                                undoTargetMs?.let { onSeekToMs(it) }
                                undoTargetMs = null
                            }) {
                                Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.wl_booth_undo_back), tint = colors.yellow)
                            }
                        }
                    }

                    // Current track progress
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows per-track elapsed and remaining time from the span values above.
                        // The filled bar takes the trackProgress fraction of the full width.
                        Text(
                            formatPlatterTime(trackElapsedSec),
                            color = colors.boothInk2,
                            style = WLType.timecode.copy(fontSize = 11.sp),
                        )
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(3.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(colors.boothLine)
                        ) {
                            Box(
                                Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(trackProgress)
                                    .background(colors.boothInk)
                            )
                        }
                        // Remaining times are prefixed with the U+2212 minus sign.
                        Text(
                            "\u2212" + formatPlatterTime(trackRemainingSec),
                            color = colors.boothInk2,
                            style = WLType.timecode.copy(fontSize = 11.sp),
                        )
                    }

                    // The whole-set waveform receives the spans, cues and position, and its seeks
                    // go through recordJumpAndSeek like the platter's. The last argument turns a
                    // position in seconds into a label.
                    OverviewWaveform(
                        currentSet.id,
                        effectiveDurationSec,
                        trackSpans,
                        cueMarkers,
                        currentPosSec.toFloat(),
                        { ms -> recordJumpAndSeek(ms, currentPositionMs) },
                        Modifier,
                        72.dp,
                        false,
                        true,
                        { sec ->
                            val idx = trackSpans.indexOfLast { it.startSec <= sec }
                            // Uses the same rule as the current track index: the last span
                            // starting at or before sec, with -1 raised to 0. A row numbered 7
                            // reads "T7 " plus its title, or an en-dash ID placeholder for ID
                            // rows. With no rows, the label is null.
                            val row = trackRows.getOrNull(idx.coerceAtLeast(0))
                            if (row != null) {
                                "T${row.trackNumber} ${if (row.isId) "ID \u2013 ID" else row.title}"
                            } else {
                                null
                            }
                        },
                    )

                    // Set position row: elapsed / mix badge / remaining
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Set-level times use the raw player position, not the clamped seconds.
                        // Remaining is the effective duration minus the position, clamped at 0.
                        // For example, 3600 s at 3 540 000 ms leaves 60 000 ms.
                        Text(
                            formatDeckTime(currentPositionMs),
                            color = colors.boothInk,
                            style = WLType.timecode.copy(fontSize = 12.sp),
                        )
                        // When there is no mix badge, a Spacer fills the middle slot so the row
                        // always has three children.
                        if (inMixZone) {
                            Text(
                                stringResource(R.string.wl_booth_mix_badge),
                                color = colors.yellow,
                                style = WLType.timecode.copy(fontSize = 11.sp),
                            )
                        } else {
                            Spacer(Modifier.width(1.dp))
                        }
                        Text(
                            "\u2212" + formatDeckTime((effectiveDurationSec * 1000L - currentPositionMs).coerceAtLeast(0L)),
                            color = colors.boothInk2,
                            style = WLType.timecode.copy(fontSize = 12.sp),
                        )
                    }

                    // Transport row
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Asks for the previous span start (direction -1). A null result means
                        // there is nowhere to go, and then neither a seek nor an undo point
                        // happens.
                        IconButton(
                            onClick = {
                                val targetMs = resolveAdjacentTrackStartMs(trackSpans, currentPosSec, -1)
                                if (targetMs != null) {
                                    recordJumpAndSeek(targetMs, currentPositionMs)
                                }
                            },
                            modifier = Modifier.size(WL.touchMin),
                        ) {
                            Icon(Icons.Default.SkipPrevious, contentDescription = stringResource(R.string.wl_booth_prev_track_cd), tint = colors.boothInk)
                        }
                        // Jumps back 15 s, clamped at 0; at 10 000 ms the target is 0.
                        TextButton(
                            onClick = {
                                recordJumpAndSeek((currentPositionMs - 15000L).coerceAtLeast(0L), currentPositionMs)
                            },
                            modifier = Modifier.defaultMinSize(WL.touchMin, WL.touchMin),
                        ) {
                            Text(stringResource(R.string.wl_booth_skip_back_15), color = colors.boothInk, style = WLType.timecode)
                        }
                        Surface(
                            modifier = Modifier
                                .size(74.dp)
                                .clip(CircleShape)
                                .clickable { onPlayPauseClick() },
                            shape = CircleShape,
                            color = colors.boothInk,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(
                                    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                    contentDescription = null,
                                    tint = colors.booth,
                                )
                            }
                        }
                        // Jumps forward 30 s, clamped at the effective end. For example, a 3600 s
                        // set at 3 590 000 ms targets 3 600 000 ms, and an effective duration of 0
                        // always targets 0.
                        TextButton(
                            onClick = {
                                recordJumpAndSeek(
                                    (currentPositionMs + 30000L).coerceAtMost(effectiveDurationSec * 1000L),
                                    currentPositionMs,
                                )
                            },
                            modifier = Modifier.defaultMinSize(WL.touchMin, WL.touchMin),
                        ) {
                            Text(stringResource(R.string.wl_booth_skip_fwd_30), color = colors.boothInk, style = WLType.timecode)
                        }
                        // The same lookup in the forward direction. The icon is dimmed when there
                        // is no next row, but the button stays enabled, and a null target does
                        // nothing.
                        IconButton(
                            onClick = {
                                val targetMs = resolveAdjacentTrackStartMs(trackSpans, currentPosSec, 1)
                                if (targetMs != null) {
                                    recordJumpAndSeek(targetMs, currentPositionMs)
                                }
                            },
                            modifier = Modifier.size(WL.touchMin),
                        ) {
                            Icon(
                                Icons.Default.SkipNext,
                                contentDescription = stringResource(R.string.wl_booth_next_track_cd),
                                tint = if (nextTrackRow != null) colors.boothInk else colors.boothInk2,
                            )
                        }
                    }

                    // Visualizer, tracklist and favorite
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Opens the fullscreen visualizer, which also triggers the playlist effect
                        // above.
                        Surface(
                            modifier = Modifier.size(54.dp).clickable { showFullscreenVisualizer = true },
                            shape = RoundedCornerShape(12.dp),
                            color = colors.booth3,
                            border = BorderStroke(1.dp, colors.boothLine),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(Icons.Default.GraphicEq, contentDescription = stringResource(R.string.wl_booth_visualizer_cd), tint = colors.boothInk)
                            }
                        }
                        // Shows the row count when a tracklist exists, and otherwise an add
                        // prompt. Both open the same half-height sheet.
                        val tracklistLabel = if (hasTracklist) {
                            stringResource(R.string.wl_booth_tracklist_count, trackRows.size)
                        } else {
                            stringResource(R.string.wl_booth_tracklist_add)
                        }
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(54.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable(role = Role.Button) { openTracklistSheet() },
                            shape = RoundedCornerShape(12.dp),
                            color = colors.boothInk,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(tracklistLabel, color = colors.booth, style = WLType.bodyBold)
                            }
                        }
                        // The fill and border switch to pink while the set is a favorite.
                        Surface(
                            modifier = Modifier.size(54.dp).clickable { onToggleFavorite() },
                            shape = RoundedCornerShape(12.dp),
                            color = if (isFavorite) colors.pink.copy(alpha = 0.22f) else colors.booth3,
                            border = BorderStroke(1.dp, if (isFavorite) colors.pink else colors.boothLine),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(
                                    if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = null,
                                )
                            }
                        }
                    }
                }
            }

            // Overlays are composed after the deck inside the same Box, so each later one stacks
            // above the earlier ones. The tracklist sheet receives the state and setters owned
            // here, so its filter and follows persist after closing until the set changes. Its
            // seeks go through recordJumpAndSeek and so are undoable.
            if (sheetState != BoothTracklistState.CLOSED) {
                WhiteLabelTheme(themeId, false) {
                    BoothTracklistSheet(
                        state = sheetState,
                        onStateChange = { sheetState = it },
                        currentSet = currentSet,
                        effectiveDurationSec = effectiveDurationSec,
                        currentPosSec = currentPosSec,
                        trackSpans = trackSpans,
                        cueMarkers = cueMarkers,
                        trackRows = trackRows,
                        currentTrackIdx = currentTrackIdx,
                        filter = sheetFilter,
                        onFilterChange = { sheetFilter = it },
                        followedIdKeys = followedIdKeys,
                        onFollowedIdKeysChange = { followedIdKeys = it },
                        viewModel = viewModel,
                        context = context,
                        onSeekToMs = { ms -> recordJumpAndSeek(ms, currentPositionMs) },
                        onIdentifyRow = { identifyRow = it },
                        isLoading = isTracklistLoading,
                        favoriteMoments = favoriteMoments,
                        favoriteMomentKeys = favoriteMomentKeys,
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
            }

            // Shown while a row is selected, either from the ID chip or from the tracklist sheet.
            // Dismissing clears the row.
            identifyRow?.let { row ->
                WhiteLabelTheme(themeId, false) {
                    BoothIdentifySheet(
                        currentSet = currentSet,
                        row = row,
                        viewModel = viewModel,
                        onDismiss = { identifyRow = null },
                    )
                }
            }

            if (showOverflowMenu) {
                WhiteLabelTheme(themeId, false) {
                    // The overflow sheet gets the raw onSeekToMs, so its seeks set no undo point.
                    // Choosing replace empties the input before showing the dialog. Its YouTube
                    // action goes through the same deferring helper as the top button.
                    BoothOverflowSheet(
                        currentSet = currentSet,
                        catNo = catNo,
                        youtubeTarget = youtubePreviewTarget,
                        youtubeLookupPending = youtubeLookupPending,
                        isSetOffline = isSetOffline,
                        isSetDownloading = isSetDownloading,
                        ownedTracklist = ownedTracklist,
                        viewModel = viewModel,
                        onOpenSetPage = {
                            onDismiss()
                            onOpenSetPage(currentSet.id)
                        },
                        onOpenYoutube = { openYoutubeForCurrentSet(fromPendingLaunch = false) },
                        onShowArtistBio = { showArtistBio = true },
                        onReportTracklist = { showTracklistReport = true },
                        onReplaceTracklist = {
                            replaceTracklistInput = ""
                            showReplaceTracklistDialog = true
                        },
                        onMarkAsPlayed = onMarkAsPlayed,
                        totalDurationMs = totalDurationMs,
                        onSeekToMs = onSeekToMs,
                        onShare = { showShareDialog = true },
                        onDismissRequest = { showOverflowMenu = false },
                    )
                }
            }

            if (showReplaceTracklistDialog) {
                WhiteLabelTheme(themeId, false) {
                    // The input text lives here, keyed on the set id. It is reset by a set change
                    // or by the overflow replace action.
                    ReplaceTracklistDialog(
                        input = replaceTracklistInput,
                        onInputChange = { replaceTracklistInput = it },
                        viewModel = viewModel,
                        currentSet = currentSet,
                        context = context,
                        onDismiss = { showReplaceTracklistDialog = false },
                    )
                }
            }

            if (showShareDialog) {
                WhiteLabelTheme(themeId, false) {
                    // Receives the position from this composition and this screen's coroutine
                    // scope.
                    BoothShareDialog(
                        currentSet = currentSet,
                        positionMs = currentPositionMs,
                        context = context,
                        scope = coroutineScope,
                        onDismiss = { showShareDialog = false },
                    )
                }
            }

            // Unlike the other overlays, this dialog is not wrapped in WhiteLabelTheme, so it
            // draws inside the booth theme. The last argument is true only when the owned
            // tracklist reports more than zero tracks; a null tracklist counts as none.
            if (showTracklistReport) {
                TracklistReportDialog(
                    vinylAlbumId,
                    currentSet.id,
                    currentSet.djName,
                    currentSet.title,
                    currentSet.title,
                    latestPositionMs,
                    (ownedTracklist?.total_tracks ?: 0) > 0,
                ) { showTracklistReport = false }
            }

            if (showArtistBio) {
                WhiteLabelTheme(themeId, false) {
                    ArtistBioSheet(djName = currentSet.djName, onDismiss = { showArtistBio = false })
                }
            }

            // The same output sheet opens from both the cast icon and the status banner.
            if (showOutputSheet) {
                WhiteLabelTheme(themeId, false) {
                    BoothOutputSheet(onDismiss = { showOutputSheet = false })
                }
            }

            // Fullscreen visualizer above everything else
            if (showFullscreenVisualizer) {
                // zIndex 50 lifts the visualizer above the other children of this Box, whatever
                // their composition order.
                Box(modifier = Modifier.fillMaxSize().zIndex(50f)) {
                    // Favorite, block and mode changes are launched on this screen's scope into
                    // the repository. The new state comes back through presetStateFlow and
                    // re-resolves the playlist paths. The next-preset and close actions act
                    // directly.
                    ProjectMVisualizer(
                        projectMAudioProcessor,
                        currentPresetName,
                        presetState,
                        activePresetPaths.size,
                        { name -> coroutineScope.launch { presetRepo.toggleFavorite(name) } },
                        { name -> coroutineScope.launch { blacklistPresetAndNext(presetRepo, name) } },
                        { ProjectMBridge.nextPreset() },
                        { mode -> coroutineScope.launch { setPresetMode(presetRepo, mode) } },
                        { showFullscreenVisualizer = false },
                        Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}

/*
 * Derives booth-player labels, hot cue timing and skip targets from playback positions in seconds
 * and waveform track spans, returning seconds, indices or milliseconds. No function keeps state,
 * so they can be called in any order.
 */
// Top-level booth player helpers: the tracklist label, hot cue positions and labels, and
// adjacent track start times in the waveform.

internal fun formatBoothTracklistLabel(trackCount: Int): String =
    if (trackCount > 0) "TRACKLIST · $trackCount" else "TRACKLIST +"

/**
 * Clamped at zero, so a moment at 5.0 s gives 0.0.
 */
internal fun computeHotCuePreRollSec(momentSec: Double): Double =
    (momentSec - 12.0).coerceAtLeast(0.0)

/**
 * Negative counts act as zero, and the modulo cycles indices through the cue palette.
 */
internal fun resolveNextHotCueIndex(existingPinCount: Int): Int =
    existingPinCount.coerceAtLeast(0) % WL.cue.size

/**
 * The window runs from mixSec before startSec up to, but excluding, startSec.
 */
internal fun isPositionInMixZone(
    positionSec: Double,
    trackSpans: List<WaveformTrackSpan>,
): Boolean = trackSpans.any { span ->
    span.mixSec > 0f &&
        positionSec >= span.startSec - span.mixSec &&
        positionSec < span.startSec
}

internal fun resolveAutoHotCueLabel(
    inMixZone: Boolean,
    isCurrentTrackId: Boolean,
): String = when {
    // The mix zone wins over the track-ID flag.
    inMixZone -> "Transition"
    isCurrentTrackId -> "Track ID?"
    else -> "Drop"
}

internal fun resolveAdjacentTrackStartMs(
    trackSpans: List<WaveformTrackSpan>,
    currentPositionSec: Double,
    direction: Int,
): Long? {
    if (trackSpans.isEmpty()) return if (direction >= 0) null else 0L
    val starts = trackSpans
        .map { span -> span.startSec.toDouble() }
        .distinct()
        .sorted()
    if (starts.size <= 1) return if (direction >= 0) null else 0L

    // The 0.5 s tolerance puts a position just before a start in that track; positions before
    // every start use index 0.
    val idx = starts.indices
        .lastOrNull { splitIndex -> starts[splitIndex] <= currentPositionSec + 0.5 }
        ?: 0
    val targetSec = when {
        direction < 0 -> {
            val segmentStart = starts[idx]
            // More than 5 s into the track: jump to its start, else to the previous track.
            if (currentPositionSec - segmentStart > 5.0) {
                segmentStart
            } else {
                starts[(idx - 1).coerceAtLeast(0)]
            }
        }
        idx + 1 < starts.size -> starts[idx + 1]
        else -> null
    } ?: return null
    // With starts 0, 180 and 360 s and position 200 s going back, 200 − 180 = 20 > 5, so this
    // returns 180000.
    return (targetSec * 1000.0).toLong()
}

/*
 * Helpers for the booth player screen: thin read and write wrappers over Compose state holders,
 * the routine that opens YouTube for the set being played, a lifecycle observer and a position
 * handler. Opening YouTube reads the current item and its YouTube lookup state. If the lookup
 * failed and a retry is wanted, or the lookup is still pending, it records a pending launch with
 * an attempt number and timestamp instead of launching. Otherwise it resolves a target from the
 * lookup, playback position and duration, and hands that target's URI to an ACTION_VIEW intent.
 * Toasts report each outcome, and the status text composable maps the same target kinds to display
 * strings.
 */
/**
 * Each wrapper below only reads or assigns the value of the state it is given and holds nothing
 * itself, so the callers own every state holder.
 */
internal fun readTracklistState(state: MutableState<BoothTracklistState>): BoothTracklistState = state.value

internal fun readTracklistFilter(state: MutableState<BoothTracklistFilter>): BoothTracklistFilter = state.value

internal fun readSelectedKeys(state: MutableState<Set<String>>): Set<String> = state.value

internal fun readPositionMs(state: MutableState<Long?>): Long? = state.value

private fun positionTick(state: MutableLongState): Long = state.longValue

private fun readFlag41(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag42(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag44(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag45(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSearchText(state: MutableState<String>): String = state.value

private fun readFlag50(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag51(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag53(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag54(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag56(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag57(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag59(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag60(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag62(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag63(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTrackRow(state: MutableState<SetTrackRowModel?>): SetTrackRowModel? = state.value

private fun lookupValue(state: MutableState<BoothYoutubeLookup?>): BoothYoutubeLookup? = state.value

private fun attemptValue(state: MutableState<Int>): Int = state.value

private fun setAttemptValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun currentItem(state: State<LivesetItem>): LivesetItem = state.value

private fun positionMsValue(state: State<Long>): Long = state.value

private fun durationMsValue(state: State<Long>): Long = state.value

private fun setPendingLaunch(state: MutableState<BoothYoutubePendingLaunch?>, value: BoothYoutubePendingLaunch?) {
    state.value = value
}

private fun setPositionMs(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun addPositionTick(state: MutableLongState, value: Long) {
    state.longValue = value
}

/** Opens the YouTube app at the target, else the browser; false when nothing could open it. */
internal fun openBoothYoutubeTarget(context: android.content.Context, target: BoothYoutubeTarget): Boolean =
    launchBoothYoutubeTarget(target) { uri ->
        runCatching {
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
    }

/** The recording source of a song from the backend (`/api/recording/source`). */
internal suspend fun fetchBoothRecordingSource(songId: String): RecordingSourceResponse =
    com.example.beatmonkey.crystal.data.RetrofitClient.discoveryApiService.getRecordingSource(songId)

private fun pendingLaunchValue(state: MutableState<BoothYoutubePendingLaunch?>): BoothYoutubePendingLaunch? = state.value

/**
 * When skipFailedRetry is true, a FAILED lookup falls through to target resolution instead of
 * starting a new attempt.
 */
internal fun openYoutubeForCurrentSet(
    context: android.content.Context,
    itemState: State<LivesetItem>,
    lookupState: MutableState<BoothYoutubeLookup?>,
    attemptState: MutableState<Int>,
    pendingState: MutableState<BoothYoutubePendingLaunch?>,
    positionState: State<Long>,
    durationState: State<Long>,
    skipFailedRetry: Boolean,
) {
    val item = currentItem(itemState)
    val lookup = lookupValue(lookupState).forSet(item.id)
    val isExplicitFailedRetry = !skipFailedRetry && lookup?.status == BoothYoutubeLookupStatus.FAILED
    // A failed lookup being retried, or one still running, defers the launch until the lookup settles.
    if (isExplicitFailedRetry || isBoothYoutubeLookupPending(lookupValue(lookupState), item.id)) {
        // lookup is non-null whenever isExplicitFailedRetry holds, because the FAILED status check
        // needs it. For example, a failed lookup on attempt 2 gives attempt 3, which is also
        // stored. A pending lookup with a stored attempt of 1 and a lookup attempt of 2 keeps 2.
        val attempt = (if (isExplicitFailedRetry) lookup!!.attempt + 1 else maxOf(attemptValue(attemptState), lookup?.attempt ?: 0))
        if (isExplicitFailedRetry) setAttemptValue(attemptState, attempt)
        // The pending launch keeps the set id, the attempt and an elapsedRealtime stamp, which is
        // monotonic and unaffected by wall-clock changes.
        setPendingLaunch(pendingState, BoothYoutubePendingLaunch(item.id, attempt, SystemClock.elapsedRealtime()))
        Toast.makeText(context, R.string.wl_booth_youtube_checking, Toast.LENGTH_SHORT).show()
        return
    }
    // The lookup is read again here, and the target is chosen from it together with the playback
    // position, duration, DJ name and title.
    val target = resolveBoothYoutubeTarget(item.id, lookupValue(lookupState), positionMsValue(positionState), durationMsValue(durationState), item.djName, item.title)
    if (target is BoothYoutubeTarget.Unavailable) {
        Toast.makeText(context, R.string.wl_booth_youtube_unavailable, Toast.LENGTH_SHORT).show()
        return
    }
    // The lambda turns any exception from startActivity into false, for example when no app can
    // view the URI. That shows the failure toast instead of crashing.
    val launched = launchBoothYoutubeTarget(target) { uri ->
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            true
        } catch (e: Exception) {
            false
        }
    }
    if (!launched) {
        Toast.makeText(context, R.string.wl_booth_youtube_launch_failed, Toast.LENGTH_LONG).show()
    } else if (target is BoothYoutubeTarget.Search) {
        // After a successful launch that fell back to a search, the user is told so, with a
        // separate notice when the lookup had failed.
        val noticeRes = if (target.lookupFailed) R.string.wl_booth_youtube_search_failed_notice else R.string.wl_booth_youtube_search_notice
        Toast.makeText(context, noticeRes, Toast.LENGTH_SHORT).show()
    }
}

private fun DisposableEffectScope.ownerEffect(
    owner: androidx.lifecycle.LifecycleOwner,
    model: LivesetViewModel,
    item: LivesetItem,
): DisposableEffectResult {
    // On each resume, the observer restores this item as the playing set only when the model has
    // none, so a set chosen elsewhere is never overwritten.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && model.currentPlayingSet.value == null) {
            model.setCurrentPlayingSet(item)
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving the effect and firing later for a
    // stale item.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun onPositionChanged(
    updateSlider: (Long) -> Unit,
    positionState: MutableState<Long?>,
    positionTickState: MutableLongState,
    positionMs: Long,
    durationMs: Long,
) {
    // Negative durations are treated as zero before the comparison.
    val cleanDurationMs = durationMs.coerceAtLeast(0L)
    // A jump of two seconds or more is recorded and bumps the tick counter.
    if (abs(positionMs - cleanDurationMs) >= 2_000L) {
        setPositionMs(positionState, cleanDurationMs)
        addPositionTick(positionTickState, positionTick(positionTickState) + 1L)
    }
    // The slider always gets a non-negative value; for example, -300 becomes 0.
    updateSlider(positionMs.coerceAtLeast(0L))
}

@Composable
internal fun boothYoutubeStatusText(target: BoothYoutubeTarget, isLookupPending: Boolean): String = when {
    isLookupPending -> stringResource(R.string.wl_booth_youtube_status_checking)
    target is BoothYoutubeTarget.SourceAt && target.kind == BoothYoutubeSourceKind.IMPORT_PATH -> stringResource(R.string.wl_booth_youtube_status_import, formatBoothYoutubeStart(target.startSec))
    target is BoothYoutubeTarget.SourceAt -> stringResource(R.string.wl_booth_youtube_status_linked, formatBoothYoutubeStart(target.startSec))
    target is BoothYoutubeTarget.Search && target.lookupFailed -> stringResource(R.string.wl_booth_youtube_status_failed)
    target is BoothYoutubeTarget.Search -> stringResource(R.string.wl_booth_youtube_status_search)
    else -> stringResource(R.string.wl_booth_youtube_status_unavailable)
}

/*
 * Draws the booth's YouTube button, deriving its accessibility label, enabled state and glyph from
 * a BoothYoutubeTarget and whether a lookup is still pending. A pending lookup takes precedence
 * everywhere: it picks the checking label, keeps the button enabled and shows the dimmed play
 * badge. A settled Search target shows a magnifier, while every other case shows a play arrow
 * inside a rounded ink badge.
 */
@Composable
private fun BoothYoutubeButton(
    target: BoothYoutubeTarget,
    isLookupPending: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalWhiteLabelColors.current
    // Branch order matters: pending is tested first, and the failed-Search case must come before
    // plain Search, or it could never match.
    val cd = when {
        isLookupPending -> stringResource(R.string.wl_booth_youtube_cd_checking)
        target is BoothYoutubeTarget.SourceAt -> stringResource(R.string.wl_booth_youtube_cd_source)
        target is BoothYoutubeTarget.Search && target.lookupFailed ->
            stringResource(R.string.wl_booth_youtube_cd_failed)
        target is BoothYoutubeTarget.Search -> stringResource(R.string.wl_booth_youtube_cd_search)
        else -> stringResource(R.string.wl_booth_youtube_cd_unavailable) // Unavailable, lookup done
    }
    // Only Unavailable disables the button, and even then a pending lookup keeps it tappable; for
    // example, Unavailable with isLookupPending true gives enabled true.
    val enabled = target !is BoothYoutubeTarget.Unavailable || isLookupPending
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(WL.touchMin).semantics {
            // The label lives on the button's semantics because both inner icons pass null
            // descriptions, so screen readers announce only this text.
            contentDescription = cd
        },
        enabled = enabled,
    ) {
        if (target is BoothYoutubeTarget.Search && !isLookupPending) {
            // Search path: a magnifier instead of the play glyph.
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.boothInk,
            )
        } else {
            // The badge is filled with boothInk and the arrow tinted booth, so the glyph appears
            // in inverse colors.
            Box(
                modifier = Modifier
                    .size(width = 24.dp, height = 17.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(
                        colors.boothInk.copy(
                            alpha = if (isLookupPending || target is BoothYoutubeTarget.Unavailable) {
                                // Dimmed while pending or Unavailable; full opacity is left for
                                // settled non-Search targets such as SourceAt.
                                0.4f
                            } else {
                                1f
                            },
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = colors.booth,
                )
            }
        }
    }
}

/*
 * Draws a booth player's tracklist as a bottom sheet and layers two dialogs over it: an action
 * menu for one track and a form for entering a tracklist by hand. Rows are first narrowed by the
 * chosen filter. The playing track's index is then found within that filtered list, and that
 * position drives a flag for whether its row has scrolled out of view. Dialog visibility and the
 * typed text live in local state keyed by setId, so switching sets resets them. Each menu action
 * closes the menu before handing off to a callback or to the shared seek, identify, search and
 * share helpers.
 */
/**
 * Tracklist bottom sheet of the booth player, with the per-track action menu
 * and the dialog for submitting a tracklist by hand.
 */
@Composable
internal fun BoothTracklistSheetOverlay(
    state: BoothTracklistState,
    onStateChange: (BoothTracklistState) -> Unit,
    setId: String,
    setTitle: String,
    artist: String,
    durationSec: Long,
    currentSec: Float,
    trackSpans: List<WaveformTrackSpan>,
    cueMarkers: List<WaveformCueMarker>,
    trackRows: List<SetTrackRowModel>,
    isLoading: Boolean,
    currentTrackIdx: Int,
    filter: BoothTracklistFilter,
    onFilterChange: (BoothTracklistFilter) -> Unit,
    followedIdKeys: Set<String>,
    onToggleFollow: (String) -> Unit,
    favoriteMoments: List<TrackMomentSnapshot>,
    favoriteMomentKeys: Set<String>,
    onToggleTrackFavorite: (SetTrackRowModel) -> Unit,
    onJumpToSec: (Long) -> Unit,
    onIdentifyRow: (SetTrackRowModel) -> Unit,
    onRequestSubmitTracklistUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val djName = artist
    val rows = trackRows
    val currentTrackIndex = currentTrackIdx
    val onSeekToMs: (Long) -> Unit = { ms -> onJumpToSec(ms / 1000L) }
    val onSubmitManualTracklist = onRequestSubmitTracklistUrl
    val context = LocalContext.current
    val c = LocalWhiteLabelColors.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The row whose action menu is open; null means no menu is shown. Because it is keyed by
    // setId, a menu opened under one set does not survive a change to another.
    val activeTrackMenuRowState = remember(setId) { mutableStateOf<SetTrackRowModel?>(null) }
    var activeTrackMenuRow by activeTrackMenuRowState
    val showAddTracklistDialogState = remember(setId) { mutableStateOf(false) }
    var showAddTracklistDialog by showAddTracklistDialogState
    // Draft text for the manual tracklist. Every close path of its dialog clears it, so reopening
    // always starts empty.
    var manualTracklistInput by remember(setId) { mutableStateOf("") }
    // Recomputed only when rows or filter change. IDS keeps rows flagged isId, CUES keeps rows
    // with at least one cue badge, and ALL returns the same list untouched.
    val filteredRows = remember(rows, filter) {
        when (filter) {
            BoothTracklistFilter.ALL -> rows
            BoothTracklistFilter.IDS -> rows.filter { it.isId }
            BoothTracklistFilter.CUES -> rows.filter { it.cueBadges.isNotEmpty() }
        }
    }
    // Position within filteredRows, not within rows, found by matching each row's own index field
    // against currentTrackIndex. It is -1 when the playing track is filtered out, for example
    // under IDS while a non-ID track plays.
    val currentIndex = remember(filteredRows, currentTrackIndex) {
        filteredRows.indexOfFirst { it.index == currentTrackIndex }
    }
    // True when the current track's row is scrolled out of the visible items.
    val showScrollToCurrent by remember(listState, currentIndex) {
        derivedStateOf {
            // A -1 position means there is no row to scroll back to, so the flag stays false.
            if (currentIndex < 0) return@derivedStateOf false
            // Reading layoutInfo inside derivedStateOf makes the flag follow scrolling without
            // recomposing on every frame. An empty visible list, as before the first layout,
            // yields false. Example: visible indices 3 to 8 with currentIndex 12 gives true, while
            // currentIndex 5 gives false.
            val visible = listState.layoutInfo.visibleItemsInfo.map { it.index }
            visible.isNotEmpty() && currentIndex !in visible
        }
    }
    // The FULL state takes 90% of the available height, and any other state takes 56%.
    val height = if (state == BoothTracklistState.FULL) 0.90f else 0.56f
    val shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)

    Surface(
        color = c.sheetBg,
        shape = shape,
        shadowElevation = 16.dp,
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight(height),
    ) {
        BoothTracklistSheetOverlayContent(
            currentIndex, c, scope, listState, state, onStateChange, filteredRows, setId, setTitle, djName,
            favoriteMomentKeys, favoriteMoments, followedIdKeys, context, onSeekToMs, onIdentifyRow, onToggleFollow,
            activeTrackMenuRowState, onToggleTrackFavorite, durationSec, trackSpans, cueMarkers, currentSec, filter,
            onFilterChange, isLoading, rows, showAddTracklistDialogState, androidx.compose.runtime.rememberUpdatedState(showScrollToCurrent),
        )()
    }

    // The menu dialog exists only while a row is set, and dismissing it clears the row.
    activeTrackMenuRow?.let { row ->
        AlertDialog(
            onDismissRequest = { activeTrackMenuRow = null },
            title = { Text(row.title) },
            text = {
                Column(
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Seeking is offered only for rows with a valid timestamp. Seconds are
                    // converted to milliseconds, so 95 s becomes 95000 ms. The menu is cleared
                    // before the callback runs.
                    if (row.hasValidTimestamp) {
                        TextButton(
                            onClick = {
                                activeTrackMenuRow = null
                                onSeekToMs(row.timestampSec * 1000L)
                            },
                        ) { PlayFromTimeLabel(row)(this) }
                    }
                    // ID rows get the identify action. All other rows get a Spotify search built
                    // from the raw track converted with the set's djName.
                    if (row.isId) {
                        TextButton(
                            onClick = {
                                activeTrackMenuRow = null
                                onIdentifyRow(row)
                            },
                        ) {
                            Text(stringResource(R.string.wl_set_trk_identify))
                        }
                    } else {
                        TextButton(
                            onClick = {
                                activeTrackMenuRow = null
                                searchTrackOnSpotify(context, row.rawTrack.toTracklistTrack(djName = djName))
                            },
                        ) {
                            Text(stringResource(R.string.wl_set_trk_spotify))
                        }
                    }
                    // Sharing is offered for every row. It converts the track the same way as the
                    // search and passes the set title, the set id and this composition's coroutine
                    // scope to the helper.
                    TextButton(
                        onClick = {
                            activeTrackMenuRow = null
                            shareTrack(
                                context = context,
                                track = row.rawTrack.toTracklistTrack(djName = djName),
                                setName = setTitle,
                                setId = setId,
                                coroutineScope = scope,
                            )
                        },
                    ) {
                        Text(stringResource(R.string.wl_set_trk_share))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { activeTrackMenuRow = null }) {
                    Text(stringResource(R.string.wl_cancel))
                }
            },
        )
    }

    // Both Cancel and outside dismissal close the dialog and clear the draft, matching the confirm
    // path.
    if (showAddTracklistDialog) {
        AlertDialog(
            onDismissRequest = {
                showAddTracklistDialog = false
                manualTracklistInput = ""
            },
            title = {
                Text(
                    stringResource(R.string.wl_set_add_tl_title),
                    style = WLType.sectionHeader.copy(fontSize = 18.sp),
                    color = c.ink,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        stringResource(R.string.wl_set_add_tl_body),
                        style = WLType.body,
                        color = c.ink2,
                    )
                    // Shows the set title under the explanatory text so the user sees which set
                    // the tracklist will be attached to.
                    Text(setTitle, style = WLType.timecode, color = c.ink)
                    // A single-line field, so the whole tracklist is entered as one line of text.
                    OutlinedTextField(
                        value = manualTracklistInput,
                        onValueChange = { manualTracklistInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.wl_set_add_tl_placeholder)) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = c.ink,
                            unfocusedTextColor = c.ink,
                            focusedBorderColor = c.ink,
                            unfocusedBorderColor = c.chipBorder.copy(alpha = 0.5f),
                        ),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val text = manualTracklistInput.trim()
                        if (text.isNotBlank()) {
                            // The input is trimmed first. A blank submission skips both the
                            // callback and the toast, yet the dialog still closes and clears, as
                            // it does after a real submit.
                            onSubmitManualTracklist(text)
                            // The confirmation toast is shown right after the callback is invoked
                            // and does not wait for any outcome of the submission.
                            Toast.makeText(
                                context,
                                context.getString(R.string.wl_set_add_tl_submitted),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        showAddTracklistDialog = false
                        manualTracklistInput = ""
                    },
                ) {
                    Text(stringResource(R.string.wl_set_add_tl_confirm))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showAddTracklistDialog = false
                        manualTracklistInput = ""
                    },
                ) {
                    Text(stringResource(R.string.wl_set_add_tl_cancel), color = c.ink2)
                }
            },
            containerColor = c.sheetBg,
            titleContentColor = c.ink,
            textContentColor = c.ink2,
        )
    }
}

/*
 * Shows a dialog that sets the artist and title of one track in a set, either by running a
 * recognition lookup on the audio segment where the track starts or by typing the values in.
 * Recognition runs in a coroutine on the IO dispatcher and, on success, fills the same two text
 * fields the user edits by hand, so the OK button always saves whatever the fields hold. Saving
 * goes through the view model by the row's index together with the item id, then shows a toast and
 * closes the dialog.
 */
/** Dialog for setting the artist and title of one set track, by recognition or by hand. */
@Composable
internal fun BoothIdentifyDialog(
    item: LivesetItem,
    row: SetTrackRowModel,
    viewModel: LivesetViewModel,
    onDismiss: () -> Unit,
) {
    // The click handlers and the toast run outside composition, where stringResource cannot be
    // called, so they read strings through this context instead.
    val context = LocalContext.current
    // This scope is tied to the dialog's composition, so closing the dialog cancels a recognition
    // that is still running.
    val scope = rememberCoroutineScope()
    val colors = LocalWhiteLabelColors.current

    // These two fields are the only values OK saves; recognition overwrites them, and the user can
    // still edit the result before confirming.
    var manualArtist by remember { mutableStateOf("") }
    var manualTitle by remember { mutableStateOf("") }
    val isRecognizingState = remember { mutableStateOf(false) }
    var isRecognizing by isRecognizingState
    var recognizedArtist by remember { mutableStateOf<String?>(null) }
    var recognizedTitle by remember { mutableStateOf<String?>(null) }
    // A null message hides the status line under the button.
    var statusMsg by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(
                    stringResource(R.string.wl_set_trk_kicker, row.trackNumber, row.displayTime),
                    style = WLType.kicker,
                    color = colors.pinkText,
                )
                Text(
                    stringResource(R.string.wl_set_id_sheet_title),
                    style = WLType.sectionHeader.copy(fontSize = 20.sp),
                    color = colors.ink,
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Automatic identification
                Button(
                    onClick = {
                        if (!isValidNavidromeAlbumId(item.id)) {
                            // This check returns before isRecognizing is set, so the button stays
                            // enabled and only the message changes.
                            statusMsg = context.getString(R.string.wl_set_trk_identify_invalid)
                            return@Button
                        }

                        isRecognizing = true
                        statusMsg = context.getString(R.string.wl_set_trk_identify_started)

                        scope.launch {
                            try {
                                // The lookup runs off the main thread; withContext resumes on the
                                // caller's dispatcher, so the state writes below happen back on
                                // the UI side.
                                val acrMeta = withContext(Dispatchers.IO) {
                                    AcoustIdLookup.identifySegment(item.id, row.timestampSec)
                                }

                                // A hit fills both fields and clears the status line, while a null
                                // result leaves any text the user has already typed untouched.
                                if (acrMeta != null) {
                                    recognizedArtist = acrMeta.artist
                                    recognizedTitle = acrMeta.title
                                    manualArtist = acrMeta.artist
                                    manualTitle = acrMeta.title
                                    statusMsg = null
                                } else {
                                    statusMsg = "Not recognised"
                                }
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that closing the dialog stops the
                                // coroutine, rather than being caught by the general Exception
                                // handler below and shown as a failed match.
                                throw e
                            } catch (e: Exception) {
                                // Any other failure in the lookup gets the same message as a null
                                // result, so the user cannot tell the two apart.
                                statusMsg = "Not recognised"
                            } finally {
                                // This runs on success, failure and cancellation alike, so the
                                // button is always enabled again once the lookup ends.
                                isRecognizing = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isRecognizing,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.pink,
                        contentColor = Color.White,
                    ),
                    // While a lookup runs, the button is disabled and shows a small spinner in
                    // front of its label.
                    content = BoothIdentifyDialogRecogniseButtonContent(isRecognizingState).content,
                )

                // The status text sits between the button and the fields and appears only while
                // statusMsg is non-null.
                statusMsg?.let { msg ->
                    Text(msg, style = WLType.small, color = colors.ink2)
                }

                // Manual Entry Fields
                OutlinedTextField(
                    value = manualArtist,
                    onValueChange = { manualArtist = it },
                    label = { Text("Artist", style = WLType.small) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = manualTitle,
                    onValueChange = { manualTitle = it },
                    label = { Text("Title", style = WLType.small) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val trimmedArtist = manualArtist.trim()
                    val trimmedTitle = manualTitle.trim()
                    if (trimmedArtist.isNotEmpty() && trimmedTitle.isNotEmpty()) {
                        // Pass row.index so the viewmodel edits that track.
                        viewModel.updateTracklistTrack(row.index, trimmedArtist, trimmedTitle, item.id)
                        // This point is reached only when both trimmed values are non-empty, which
                        // matches the isNotBlank rule that enables the button. For example, an
                        // artist of "  Foo " is saved and shown in the toast as "Foo".
                        Toast.makeText(context, context.getString(R.string.wl_set_id_updated, trimmedArtist, trimmedTitle), Toast.LENGTH_SHORT).show()
                        // The dialog closes only after a save; if either field is blank, clicking
                        // does nothing and the dialog stays open.
                        onDismiss()
                    }
                },
                enabled = manualArtist.isNotBlank() && manualTitle.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.ink,
                    contentColor = colors.onInk,
                ),
            ) { Text(stringResource(R.string.wl_set_id_button), style = WLType.bodyMedium) }
        },
        dismissButton = {
            // Cancel calls onDismiss without saving anything. Typed or recognised values live in
            // remember state, which lasts only while this dialog stays in composition.
            TextButton(onClick = onDismiss, content = BoothIdentifyDialogCancelLabel(colors).content)
        },
        containerColor = colors.sheetBg,
    )
}

/*
 * Reads and writes single Compose state holders for the player screen's identify dialog, speaker
 * choice, track moments, selection, downloads, livesets, tracklist, overlay and YouTube lookup.
 * Callers own the State objects, and each function here only reads or assigns that holder's value.
 * A read made inside composition or a snapshot observer is recorded, so that caller recomposes
 * when a setter later changes the same holder.
 */
private fun identifyDialogText(state: State<String>): String = state.value

private fun identifyDialogStatus(state: State<String>): String = state.value

internal fun identifyDialogFlag(state: State<Boolean>): Boolean = state.value

/**
 * Whether assigning the same Boolean again counts as a change is decided by the holder itself, not
 * by this function.
 */
internal fun setIdentifyDialogFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun identifyDialogInput(state: State<String>): String = state.value

private fun identifyDialogResult(state: State<String>): String = state.value

private fun identifyDialogMessage(state: State<String>): String = state.value

internal fun readPlayerFlag(state: State<Boolean>): Boolean = state.value

private fun readPlayerText(state: State<String>): String = state.value

internal fun readPlayerFlag2(state: State<Boolean>): Boolean = state.value

internal fun readPlayerFlag3(state: State<Boolean>): Boolean = state.value

/**
 * Null means no speaker is held, and it is passed through as is, so callers must handle it.
 */
private fun readSelectedSpeaker(state: State<SonosDiscoveredSpeaker?>): SonosDiscoveredSpeaker? = state.value

internal fun readSpeakerNames(state: State<List<String>>): List<String> = state.value

private fun readPlayerFlag4(state: State<Boolean>): Boolean = state.value

internal fun readPlayerFlag5(state: State<Boolean>): Boolean = state.value

private fun readPlayerText2(state: State<String?>): String? = state.value

internal fun readMoments(state: State<List<TrackMomentSnapshot>>): List<TrackMomentSnapshot> = state.value

/**
 * The set's element type is nullable, so a null id can be a member like any other.
 */
internal fun readSelectedIds(state: State<Set<String?>>): Set<String?> = state.value

/**
 * Keys are nullable strings, so a lookup with a null key is allowed and may find an entry.
 */
private fun readDownloadStatuses(
    state: State<Map<String?, DownloadStatus>>
): Map<String?, DownloadStatus> = state.value

private fun readLivesetsByKey(
    state: State<Map<String?, List<LivesetItem>>>
): Map<String?, List<LivesetItem>> = state.value

/**
 * The whole tracklist state is replaced in one assignment, so readers see either the old value or
 * the new one.
 */
internal fun setTracklistState(state: MutableState<BoothTracklistState>, value: BoothTracklistState) {
    state.value = value
}

internal fun setTracklistFilter(state: MutableState<BoothTracklistFilter>, value: BoothTracklistFilter) {
    state.value = value
}

/**
 * Observers are notified only through this assignment of a set to the holder. Changing a mutable
 * set in place after storing it would not go through the holder.
 */
internal fun setSelectedIds(state: MutableState<Set<String?>>, value: Set<String?>) {
    state.value = value
}

/**
 * Passing null clears the pending id. Any Long value is stored unchanged.
 */
internal fun setPendingTrackId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

/**
 * Writes through longValue, the primitive accessor of MutableLongState, so the timestamp is stored
 * without boxing.
 */
private fun setPendingTimestamp(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun setPlayerText(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setSelectedRow(state: MutableState<SetTrackRowModel?>, value: SetTrackRowModel?) {
    state.value = value
}

private fun setYoutubeLookup(state: MutableState<BoothYoutubeLookup?>, value: BoothYoutubeLookup?) {
    state.value = value
}

private fun setYoutubePendingLaunch(
    state: MutableState<BoothYoutubePendingLaunch?>,
    value: BoothYoutubePendingLaunch?
) {
    state.value = value
}

private fun readCurrentLiveset(state: State<LivesetItem?>): LivesetItem? = state.value

/**
 * The position is returned exactly as stored. Nothing here clamps it against the duration read
 * below.
 */
private fun readPositionMs(state: State<Long>): Long = state.value

private fun readDurationMs(state: State<Long>): Long = state.value

private fun readPresetState(state: State<UserPresetState?>): UserPresetState? = state.value

private fun readPlayerText3(state: State<String?>): String? = state.value

internal fun setOverlayRow(state: MutableState<SetTrackRowModel?>, value: SetTrackRowModel?) {
    state.value = value
}

internal fun setOverlayText(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun readOverlayFlag(state: State<Boolean>): Boolean = state.value

/**
 * The identify-dialog setters each write one String holder, so text, status, input, result and
 * message are updated by separate calls.
 */
internal fun setIdentifyDialogText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setIdentifyDialogStatus(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setIdentifyDialogInput(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setIdentifyDialogResult(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setIdentifyDialogMessage(state: MutableState<String>, value: String) {
    state.value = value
}
