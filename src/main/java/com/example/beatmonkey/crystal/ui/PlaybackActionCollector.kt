/*
 * Turns each playback action from the view model into player commands. Play/pause goes to the
 * shared togglePlayPause helper. The skip actions first try the media controller's own playlist,
 * and otherwise pick a neighbouring set from a list and start it with playSet. All player state
 * lives in the Compose state holders passed in, which the helpers read and update, so the
 * collector keeps no state of its own and reads each holder's value only when an action arrives.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context

import androidx.media3.session.MediaController

import com.example.beatmonkey.crystal.data.DJItem
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator

internal class PlaybackActionCollector(
    private val viewModel: LivesetViewModel,
    private val context: Context,
    private val mediaController: androidx.compose.runtime.MutableState<MediaController?>,
    private val savedPlaybackState: androidx.compose.runtime.State<SavedPlaybackState?>,
    private val currentPositionMs: androidx.compose.runtime.MutableLongState,
    private val currentPlayingSet: androidx.compose.runtime.State<LivesetItem?>,
    private val listenAccumulator: androidx.compose.runtime.MutableState<PlaybackListenAccumulator?>,
    private val pendingSwitchQueue: androidx.compose.runtime.MutableState<List<LivesetItem>?>,
    private val totalDurationMs: androidx.compose.runtime.MutableLongState,
    private val djs: androidx.compose.runtime.State<List<DJItem>>
) : kotlinx.coroutines.flow.FlowCollector<LivesetViewModel.PlaybackAction> {
    override suspend fun emit(value: LivesetViewModel.PlaybackAction) {
        when (value) {
            is LivesetViewModel.PlaybackAction.TogglePlayPause -> {
                togglePlayPause(
                    viewModel = viewModel,
                    context = context,
                    mediaController = mediaController,
                    savedPlaybackState = savedPlaybackState,
                    currentPositionMs = currentPositionMs,
                    currentPlayingSet = currentPlayingSet,
                    listenAccumulator = listenAccumulator,
                    pendingSwitchQueue = pendingSwitchQueue,
                    totalDurationMs = totalDurationMs
                )
            }
            is LivesetViewModel.PlaybackAction.SkipToNext -> {
                val controller = mediaController.value
                // A null controller counts as having no next item, so skipping still works through
                // the fallback list before a controller is connected.
                if (controller?.hasNextMediaItem() == true) {
                    controller.seekToNextMediaItem()
                } else {
                    // Fall back to the combined livesets of all DJs when no queue is set
                    var queue = viewModel.currentQueue.value
                    if (queue.isEmpty()) {
                        queue = djs.value.flatMap { it.livesets }
                    }
                    // If the current set is not in the list, index is -1 and the skip does
                    // nothing; the same holds for skipping back.
                    val index = queue.indexOfFirst { it.id == currentPlayingSet.value?.id }
                    // A following item is required. With three sets and the current one at index
                    // 1, queue[2] starts; at index 2, the last, nothing happens, so skipping never
                    // wraps around.
                    if (index in 0 until queue.size - 1) {
                        playSet(viewModel, mediaController, listenAccumulator, currentPositionMs, pendingSwitchQueue, totalDurationMs, context, queue[index + 1])
                    }
                }
            }
            is LivesetViewModel.PlaybackAction.SkipToPrevious -> {
                val controller = mediaController.value
                if (controller?.hasPreviousMediaItem() == true) {
                    controller.seekToPreviousMediaItem()
                } else {
                    var queue = viewModel.currentQueue.value
                    if (queue.isEmpty()) {
                        queue = djs.value.flatMap { it.livesets }
                    }
                    val index = queue.indexOfFirst { it.id == currentPlayingSet.value?.id }
                    // Index 0 (the first set) or -1 (not found) leaves playback unchanged; there
                    // is no wrap to the end of the list.
                    if (index > 0) {
                        playSet(viewModel, mediaController, listenAccumulator, currentPositionMs, pendingSwitchQueue, totalDurationMs, context, queue[index - 1])
                    }
                }
            }
        }
    }
}
