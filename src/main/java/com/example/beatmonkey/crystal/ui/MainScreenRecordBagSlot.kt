/*
 * Bridges the record bag tab into RecordBagScreen: invoke reads the current value of each State it
 * was given and passes those values down. The callbacks it builds send user actions to playSet,
 * togglePlayPause, the view model and the navigation controller. The playback callbacks receive
 * the mutable holders themselves rather than their values, so they act on the state as it is when
 * the action fires, not as it was when the slot was composed.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.ui.whitelabel.RecordBagScreen
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController
import com.example.beatmonkey.crystal.ui.whitelabel.WlRoute

/**
 * 기록가방(즐겨찾기/다운로드) 탭의 콘텐츠 슬롯. 현재 State 값들을 읽어 RecordBagScreen에 넘긴다.
 */
internal class MainScreenRecordBagSlot(
    private val viewModel: LivesetViewModel,
    private val context: Context,
    private val savedPlaybackState: State<SavedPlaybackState>,
    private val currentPlayingSet: State<LivesetItem?>,
    private val navController: WhiteLabelNavController,
    private val nestedScrollConnection: NestedScrollConnection,
    private val favoriteTracks: State<List<LivesetItem>>,
    private val favoriteIds: State<Set<String>>,
    private val downloadedTracks: State<List<LivesetItem>>,
    private val downloadStatusMap: State<Map<String, DownloadStatus>>,
    private val currentTrackPins: State<List<PinItem>>,
    private val isPlaying: State<Boolean>,
    private val mediaController: MutableState<MediaController?>,
    private val listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    private val currentPositionMs: MutableLongState,
    private val pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    private val totalDurationMs: MutableLongState,
    private val showFullPlayer: MutableState<Boolean>,
    private val isNavVisible: MutableState<Boolean>,
) {
    /**
     * Runs as the tab's composable content. Because the State values are read here, a change to
     * any of them makes Compose run this body again with fresh values.
     */
    @Composable
    operator fun invoke() {
        // Every list, map and flag is passed as a plain value read just now. RecordBagScreen never
        // holds the State objects and sees new data only through another run of invoke.
        RecordBagScreen(
            viewModel = viewModel,
            favoriteTracks = favoriteTracks.value,
            favoriteIds = favoriteIds.value,
            downloadedTracks = downloadedTracks.value,
            downloadStatusMap = downloadStatusMap.value,
            currentPlayingSet = currentPlayingSet.value,
            currentTrackPins = currentTrackPins.value,
            savedPlaybackState = savedPlaybackState.value,
            isPlaying = isPlaying.value,
            onPlaySet = { s, seekMs ->
                playSet(
                    viewModel,
                    mediaController,
                    listenAccumulator,
                    currentPositionMs,
                    pendingSwitchQueue,
                    totalDurationMs,
                    context,
                    s,
                    seekMs
                )
                // seekMs를 지정해 재생한 경우에는 전체 플레이어를 띄운다.
                if (seekMs != null) showFullPlayer.value = true
            },
            onPlayPause = {
                togglePlayPause(
                    viewModel,
                    context,
                    mediaController,
                    savedPlaybackState,
                    currentPositionMs,
                    currentPlayingSet,
                    listenAccumulator,
                    pendingSwitchQueue,
                    totalDurationMs
                )
            },
            onToggleFavorite = { s -> viewModel.toggleFavorite(context, s) },
            onRetryDownload = { s -> viewModel.retryDownload(context, s) },
            onSelectSetDetail = { albumId -> selectSetDetail(navController, isNavVisible, albumId) },
            nestedScrollConnection = nestedScrollConnection,
            bottomPadding = 24.dp,
            onPlayFavoriteAtTime = { fav ->
                viewModel.playFavoriteMoment(fav)
            },
            onDeleteFavoriteMoment = { fav ->
                viewModel.removeTrackMomentFavorite(fav)
            },
            onSyncMomentsFromVault = {
                viewModel.syncTrackMomentFavorites(context)
            },
        )
    }

    /**
     * Takes the nav flag and controller as parameters that shadow the fields of the same names,
     * and the only caller passes those fields.
     */
    private fun selectSetDetail(
        navController: WhiteLabelNavController,
        isNavVisible: MutableState<Boolean>,
        albumId: String,
    ) {
        // Sets the navigation bar flag to true before pushing, so the bar is shown with the detail
        // screen whatever its state was on this tab.
        isNavVisible.value = true
        // Opens the set detail for the albumId chosen in RecordBagScreen by pushing it onto the
        // controller's route stack.
        navController.push(WlRoute.SetDetail(albumId))
    }
}
