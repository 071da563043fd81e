/*
 * Connects the DJ detail screen to shared app state. It reads the current State values and passes
 * them down, and turns the screen's callbacks into navigation pops and pushes, playback calls and
 * favorite toggles. The playback callbacks hand the mutable player holders (controller, listen
 * accumulator, position, duration, switch queue) to playSet and togglePlayPause. Each callback is
 * wrapped in remember, so the same lambda instance is kept across recompositions until one of its
 * keys changes.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

import com.example.beatmonkey.crystal.data.DJDetailResponse
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController
import com.example.beatmonkey.crystal.ui.whitelabel.WlRoute

/**
 * Takes State holders rather than plain values, so the .value reads happen here and this slot
 * recomposes when the detail, loading flag or playback status changes.
 */
@Composable
internal fun DjDetailSlot(
    navController: WhiteLabelNavController,
    viewModel: LivesetViewModel,
    context: Context,
    savedPlaybackState: State<SavedPlaybackState>,
    currentPlayingSet: State<LivesetItem?>,
    nestedScrollConnection: NestedScrollConnection,
    useLegacyShell: Boolean,
    selectedDjDetail: State<DJDetailResponse?>,
    isDjDetailLoading: State<Boolean>,
    isPlaying: State<Boolean>,
    favoriteIds: State<Set<String>>,
    mediaController: MutableState<MediaController?>,
    listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    currentPositionMs: MutableLongState,
    pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    totalDurationMs: MutableLongState,
    isNavVisible: MutableState<Boolean>,
) {
    DJDetailScreen(
        response = selectedDjDetail.value,
        isLoading = isDjDetailLoading.value,
        currentItem = currentPlayingSet.value,
        isPlaying = isPlaying.value,
        favoriteIds = favoriteIds.value,
        onBack = remember(navController) { { navController.pop() } },
        onSelectSet = remember(viewModel, context) {
            { set: LivesetItem -> playSet(viewModel, mediaController, listenAccumulator, currentPositionMs, pendingSwitchQueue, totalDurationMs, context, set) }
        },
        onSelectLiveset = remember(navController) {
            { set: LivesetItem ->
                isNavVisible.value = true
                // Shows the navigation bar again before pushing the set detail route, so the next
                // screen opens with navigation visible.
                navController.push(WlRoute.SetDetail(set.id))
            }
        },
        onTogglePlayPause = remember(savedPlaybackState, viewModel, context, currentPlayingSet) {
            {
                // The holders are read when the click happens, not when the lambda is remembered,
                // so the cached lambda still acts on the current playback state.
                togglePlayPause(
                    viewModel, context, mediaController, savedPlaybackState,
                    currentPositionMs, currentPlayingSet, listenAccumulator, pendingSwitchQueue, totalDurationMs,
                )
            }
        },
        onToggleFavorite = remember(viewModel, context) {
            { set: LivesetItem -> viewModel.toggleFavorite(context, set) }
        },
        nestedScrollConnection = nestedScrollConnection,
        bottomPadding = if (useLegacyShell) 120.dp else 24.dp,
    )
}
