/*
 * Shows the catalogue screen by reading the many state holders passed down from its parent and
 * handing CatalogueScreen plain values plus remembered callbacks. Reading each holder's value here
 * makes this composable recompose whenever any of them changes. The playback callbacks pass the
 * holders themselves, not their values, to the injected playSet and togglePlayPause functions.
 * Those functions can therefore write the controller, position, duration, listen accumulator and
 * pending queue straight back into shared state. The navigation callbacks push routes onto the
 * WhiteLabelNavController, and dismissing the catalogue clears the pending launch request.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.media3.session.MediaController
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.ui.whitelabel.CatalogueLaunchRequest
import com.example.beatmonkey.crystal.ui.whitelabel.CatalogueScreen
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController
import com.example.beatmonkey.crystal.ui.whitelabel.WlRoute

@Composable
internal fun MainScreenCatalogueBody(
    viewModel: LivesetViewModel,
    navController: WhiteLabelNavController,
    context: Context,
    savedPlaybackStateDelegate: State<SavedPlaybackState>,
    currentPlayingSetDelegate: State<LivesetItem?>,
    isPlayingDelegate: State<Boolean>,
    currentPositionMsDelegate: MutableLongState,
    totalDurationMsDelegate: MutableLongState,
    favoriteIdsDelegate: State<Set<String>>,
    favoriteTracksDelegate: State<List<LivesetItem>>,
    downloadedTracksDelegate: State<List<LivesetItem>>,
    downloadStatusMapDelegate: State<Map<String, DownloadStatus>>,
    catalogueLaunchRequestDelegate: MutableState<CatalogueLaunchRequest?>,
    mediaControllerDelegate: MutableState<MediaController?>,
    listenAccumulatorDelegate: MutableState<PlaybackListenAccumulator?>,
    pendingSwitchQueueDelegate: MutableState<List<LivesetItem>?>,
    showFullPlayerDelegate: MutableState<Boolean>,
    isNavVisibleDelegate: MutableState<Boolean>,
    nestedScrollConnection: NestedScrollConnection,
    playSet: (LivesetViewModel, MutableState<MediaController?>, MutableState<PlaybackListenAccumulator?>, MutableLongState, MutableState<List<LivesetItem>?>, MutableLongState, Context, LivesetItem, Long?) -> Unit,
    togglePlayPause: (LivesetViewModel, Context, MutableState<MediaController?>, State<SavedPlaybackState>, MutableLongState, State<LivesetItem?>, MutableState<PlaybackListenAccumulator?>, MutableState<List<LivesetItem>?>, MutableLongState) -> Unit
) {
    val item = currentPlayingSetDelegate.value
    val isPlaying = isPlayingDelegate.value
    val currentPositionMs = currentPositionMsDelegate.longValue
    val totalDurationMs = totalDurationMsDelegate.longValue
    val savedPlaybackState = savedPlaybackStateDelegate.value
    val favoriteIds = favoriteIdsDelegate.value
    val favoriteTracks = favoriteTracksDelegate.value
    val downloadedTracks = downloadedTracksDelegate.value
    val downloadStatusMap = downloadStatusMapDelegate.value
    val catalogueLaunchRequest = catalogueLaunchRequestDelegate.value
    val currentPlayingSet = item
    // With no keys, the same lambda instance survives every recomposition. It writes null to the
    // request holder, so catalogueLaunchRequest is null on the next recomposition.
    val onCatalogueDismiss = remember {
        { catalogueLaunchRequestDelegate.value = null }
    }
    // This is rebuilt only when navController changes, so the push always targets the controller
    // from the current composition.
    val onDjClick = remember(navController) {
        { djName: String ->
            navController.push(WlRoute.DjDetail(djName))
        }
    }
    // This is keyed only on viewModel and context. The other holders are captured as objects, so
    // playSet reads and writes their current values at call time rather than values frozen when
    // the lambda was remembered.
    val onPlaySet = remember(viewModel, context) {
        { targetSet: LivesetItem, startMs: Long? ->
            playSet(
                viewModel,
                mediaControllerDelegate,
                listenAccumulatorDelegate,
                currentPositionMsDelegate,
                pendingSwitchQueueDelegate,
                totalDurationMsDelegate,
                context,
                targetSet,
                startMs
            )
            // This runs after playSet returns, whether or not startMs is null, so every play
            // action started from the catalogue also opens the full player.
            showFullPlayerDelegate.value = true
        }
    }
    val onTogglePlayPause = remember(savedPlaybackStateDelegate, viewModel, context, currentPlayingSetDelegate) {
        {
            // It receives State holders for the saved state and the playing set, so
            // togglePlayPause sees the latest values when tapped, not the ones from the
            // composition that created this lambda.
            togglePlayPause(
                viewModel,
                context,
                mediaControllerDelegate,
                savedPlaybackStateDelegate,
                currentPositionMsDelegate,
                currentPlayingSetDelegate,
                listenAccumulatorDelegate,
                pendingSwitchQueueDelegate,
                totalDurationMsDelegate
            )
        }
    }
    // Like onCatalogueDismiss, this is created once and only flips the shared flag that opens the
    // full player.
    val onShowFullPlayer = remember {
        { showFullPlayerDelegate.value = true }
    }
    val onAlbumClick = remember(navController) {
        { albumId: String ->
            // Bring the navigation bar back before opening the set detail.
            isNavVisibleDelegate.value = true
            // The navigation bar is made visible before the push, so the set detail opens with the
            // bar showing even if scrolling had hidden it.
            navController.push(WlRoute.SetDetail(albumId))
        }
    }
    // Because the callbacks come from remember, they keep the same identity across recompositions.
    // Only changes in the plain values give CatalogueScreen new arguments.
    CatalogueScreen(
        viewModel = viewModel,
        currentPlayingSet = currentPlayingSet,
        isPlaying = isPlaying,
        currentPositionMs = currentPositionMs,
        totalDurationMs = totalDurationMs,
        savedPlaybackState = savedPlaybackState,
        favoriteIds = favoriteIds,
        favoriteTracks = favoriteTracks,
        downloadedTracks = downloadedTracks,
        downloadStatusMap = downloadStatusMap,
        catalogueLaunchRequest = catalogueLaunchRequest,
        onCatalogueDismiss = onCatalogueDismiss,
        onDjClick = onDjClick,
        onPlaySet = onPlaySet,
        onTogglePlayPause = onTogglePlayPause,
        onShowFullPlayer = onShowFullPlayer,
        nestedScrollConnection = nestedScrollConnection,
        onAlbumClick = onAlbumClick
    )
}

// The catalogue tab as the content slot names it: the shared holders with the player helpers.
@Composable
internal fun MainScreenCatalogueContent(
    viewModel: LivesetViewModel,
    navController: WhiteLabelNavController,
    context: Context,
    savedPlaybackState: State<SavedPlaybackState>,
    currentPlayingSet: State<LivesetItem?>,
    nestedScrollConnection: NestedScrollConnection,
    isPlaying: State<Boolean>,
    currentPositionMs: MutableLongState,
    totalDurationMs: MutableLongState,
    favoriteIds: State<Set<String>>,
    favoriteTracks: State<List<LivesetItem>>,
    downloadedTracks: State<List<LivesetItem>>,
    downloadStatusMap: State<Map<String, DownloadStatus>>,
    catalogueLaunchRequest: MutableState<CatalogueLaunchRequest?>,
    mediaController: MutableState<MediaController?>,
    listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    showFullPlayer: MutableState<Boolean>,
    isNavVisible: MutableState<Boolean>,
) = MainScreenCatalogueBody(
    viewModel, navController, context, savedPlaybackState, currentPlayingSet, isPlaying, currentPositionMs,
    totalDurationMs, favoriteIds, favoriteTracks, downloadedTracks, downloadStatusMap, catalogueLaunchRequest,
    mediaController, listenAccumulator, pendingSwitchQueue, showFullPlayer, isNavVisible, nestedScrollConnection,
    ::playSet, ::togglePlayPause,
)
