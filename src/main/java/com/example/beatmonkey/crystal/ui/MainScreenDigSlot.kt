/*
 * Builds the Dig home screen inside the main screen and connects it to shared player, navigation
 * and catalogue state. When the slot runs, it reads the current value of each state holder and
 * passes plain values into DigHomeScreen. The callbacks write back into the same mutable holders
 * or push routes on the navigation controller. Playback actions go to playSet and togglePlayPause,
 * which receive the holders themselves so they can update position, duration, queue and listen
 * accumulator. Because the values are read inside invoke, a change to any of those states makes
 * this slot run again.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.media3.session.MediaController
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.whitelabel.CatalogueLaunchRequest
import com.example.beatmonkey.crystal.ui.whitelabel.DigHomeScreen
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelTab
import com.example.beatmonkey.crystal.ui.whitelabel.WlRoute

/**
 * The class keeps state holders instead of snapshots. Callbacks that fire later therefore read and
 * write the latest values, not the ones captured when the class was built.
 */
internal class MainScreenDigSlot(
    private val viewModel: LivesetViewModel,
    private val ownedTracklist: TracklistResponse?,
    private val navController: WhiteLabelNavController,
    private val context: Context,
    private val savedPlaybackState: State<SavedPlaybackState>,
    private val currentPlayingSet: State<LivesetItem?>,
    private val nestedScrollConnection: NestedScrollConnection,
    private val isPlaying: State<Boolean>,
    private val currentPositionMs: MutableLongState,
    private val totalDurationMs: MutableLongState,
    private val catalogueRequestSeq: MutableLongState,
    private val catalogueLaunchRequest: MutableState<CatalogueLaunchRequest?>,
    private val isNavVisible: MutableState<Boolean>,
    private val mediaController: MutableState<MediaController?>,
    private val listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    private val pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    private val showFullPlayer: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
      // For a catalogue request, the sequence counter goes up before the copy, so the request
      // carries the new number. For example, a counter at 4 becomes 5 and the request gets seq 5.
      // Two identical requests made back to back still differ in seq. The Catalogue tab is then
      // reset to its root, and the navigation bar is shown. Opening a set also forces the
      // navigation bar visible before pushing the SetDetail route.
      DigHomeScreen(viewModel = viewModel,
          currentPlayingSet = currentPlayingSet.value,
          isPlaying = isPlaying.value,
          currentPositionMs = currentPositionMs.longValue,
          totalDurationMs = totalDurationMs.longValue,
          ownedTracklist = ownedTracklist,
          savedPlaybackState = savedPlaybackState.value,
          onNavigateToDJ = { djName ->
              navController.push(WlRoute.DjDetail(djName))
          },
          onRequestFindOnCatalogue = { request ->
              // Stamp the request with the next sequence number
              catalogueRequestSeq.longValue = catalogueRequestSeq.longValue +
                  1L
              catalogueLaunchRequest.value = request.copy(id = catalogueRequestSeq.longValue)
              navController.selectTabToRoot(WhiteLabelTab.CATALOGUE)
              isNavVisible.value = true
          },
          onPlaySet = { set, startPositionMs ->
              playSet(viewModel = viewModel,
                  mediaController = mediaController,
                  listenAccumulator = listenAccumulator,
                  currentPositionMs = currentPositionMs,
                  pendingSwitchQueue = pendingSwitchQueue,
                  totalDurationMs = totalDurationMs,
                  context = context,
                  set = set,
                  startPositionMs = startPositionMs)
          },
          onTogglePlayPause = {
              togglePlayPause(viewModel = viewModel, context = context, mediaController = mediaController, savedPlaybackState = savedPlaybackState, currentPositionMs = currentPositionMs, currentPlayingSet = currentPlayingSet, listenAccumulator = listenAccumulator, pendingSwitchQueue = pendingSwitchQueue, totalDurationMs = totalDurationMs)
          },
          onExpandPlayer = {
              showFullPlayer.value = true
          },
          nestedScrollConnection = nestedScrollConnection,
          modifier = Modifier,
          onNavigateToSet = { albumId ->
              isNavVisible.value = true
              navController.push(WlRoute.SetDetail(albumId))
          })
  }
}
