/*
 * Shows the set detail screen for the album in a SetDetail route, feeding it current playback,
 * favorites and download state and turning its callbacks into navigation or playback changes. The
 * class keeps State holders rather than plain values, and invoke reads each value during
 * composition, so Compose recomposes the screen when any of them changes. Navigation callbacks
 * show the nav bar and then push or pop routes, while the festival callback also posts a catalogue
 * launch request before switching tabs. Playback callbacks pass the mutable holders themselves to
 * playSet, togglePlayPause and seekToPositionMs, which read and update the shared controller,
 * listen accumulator, position, duration and pending queue.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.media3.session.MediaController
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.ui.whitelabel.CatalogueLaunchRequest
import com.example.beatmonkey.crystal.ui.whitelabel.CatalogueSegment
import com.example.beatmonkey.crystal.ui.whitelabel.CatalogueSetFilter
import com.example.beatmonkey.crystal.ui.whitelabel.SetDetailScreen
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelTab
import com.example.beatmonkey.crystal.ui.whitelabel.WlRoute

/**
 * Every input is held as a State or MutableState, so one instance can be composed repeatedly and
 * still see current values. The mutable holders are the ones the callbacks write to, so any other
 * reader of the same holder sees those writes.
 */
internal class MainScreenSetDetailSlot(
    private val route: WlRoute,
    private val viewModel: LivesetViewModel,
    private val navController: WhiteLabelNavController,
    private val context: Context,
    private val savedPlaybackState: State<SavedPlaybackState?>,
    private val currentPlayingSet: State<LivesetItem?>,
    private val nestedScrollConnection: NestedScrollConnection,
    private val isPlaying: State<Boolean>,
    private val currentPositionMs: MutableLongState,
    private val totalDurationMs: MutableLongState,
    private val favoriteIds: State<Set<String>>,
    private val favoriteTracks: State<List<LivesetItem>>,
    private val downloadedTracks: State<List<LivesetItem>>,
    private val downloadStatusMap: State<Map<String, DownloadStatus>>,
    private val isNavVisible: MutableState<Boolean>,
    private val catalogueRequestSeq: MutableLongState,
    private val catalogueLaunchRequest: MutableState<CatalogueLaunchRequest?>,
    private val mediaController: MutableState<MediaController?>,
    private val listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    private val pendingSwitchQueue: MutableState<List<LivesetItem>?>,
) {
    /**
     * As an operator invoke, the slot is called like a composable function, for example slot(),
     * and must be called from a composable context.
     */
    @Composable
    operator fun invoke() {
        // Precondition: route must be WlRoute.SetDetail, since any other route makes this cast
        // throw ClassCastException during composition.
        val albumId = (route as WlRoute.SetDetail).albumId
        // onFestivalClick increments catalogueRequestSeq before building the request, so each
        // launch gets a fresh id. With the counter at 4 the request carries requestId 5, and a
        // second click on the same festival carries 6. The request is set before selectTabToRoot,
        // so it is already in place when the catalogue tab is selected. onAlbumClick pushes
        // another SetDetail route, stacking detail screens rather than replacing this one.
        SetDetailScreen(
            albumId = albumId,
            viewModel = viewModel,
            currentPlayingSet = currentPlayingSet.value,
            isPlaying = isPlaying.value,
            currentPosition = currentPositionMs.value,
            totalDuration = totalDurationMs.value,
            savedPlaybackState = savedPlaybackState.value,
            favoriteIds = favoriteIds.value,
            favoriteTracks = favoriteTracks.value,
            downloadedTracks = downloadedTracks.value,
            downloadStatusMap = downloadStatusMap.value,
            onBack = {
                isNavVisible.value = true
                navController.pop()
            },
            onDjClick = { djName ->
                isNavVisible.value = true
                navController.push(WlRoute.DjDetail(djName))
            },
            onFestivalClick = { festivalName ->
                // Opens the catalogue sets tab filtered to this festival.
                catalogueRequestSeq.value += 1L
                catalogueLaunchRequest.value = CatalogueLaunchRequest(
                    id = catalogueRequestSeq.value,
                    segment = CatalogueSegment.SETS,
                    setFilter = CatalogueSetFilter.ALL,
                    festivalFilter = festivalName,
                )
                navController.selectTabToRoot(WhiteLabelTab.CATALOGUE)
                isNavVisible.value = true
            },
            onAlbumClick = { nextAlbumId ->
                isNavVisible.value = true
                navController.push(WlRoute.SetDetail(nextAlbumId))
            },
            onPlaySet = { set, startPositionMs ->
                playSet(
                    viewModel = viewModel,
                    mediaController = mediaController,
                    listenAccumulator = listenAccumulator,
                    currentPositionMs = currentPositionMs,
                    pendingSwitchQueue = pendingSwitchQueue,
                    totalDurationMs = totalDurationMs,
                    context = context,
                    set = set,
                    startPositionMs = startPositionMs,
                )
            },
            onTogglePlayPause = {
                togglePlayPause(
                    viewModel = viewModel,
                    context = context,
                    mediaController = mediaController,
                    savedPlaybackState = savedPlaybackState,
                    currentPositionMs = currentPositionMs,
                    currentPlayingSet = currentPlayingSet,
                    listenAccumulator = listenAccumulator,
                    pendingSwitchQueue = pendingSwitchQueue,
                    totalDurationMs = totalDurationMs,
                )
            },
            onSeek = { positionMs ->
                seekToPositionMs(
                    mediaController = mediaController,
                    currentPlayingSet = currentPlayingSet,
                    savedPlaybackState = savedPlaybackState,
                    viewModel = viewModel,
                    listenAccumulator = listenAccumulator,
                    currentPositionMs = currentPositionMs,
                    pendingSwitchQueue = pendingSwitchQueue,
                    totalDurationMs = totalDurationMs,
                    context = context,
                    positionMs = positionMs,
                )
            },
            nestedScrollConnection = nestedScrollConnection,
        )
    }
}
