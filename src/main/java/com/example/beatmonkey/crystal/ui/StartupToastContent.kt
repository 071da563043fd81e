/*
 * Shows the startup resume toast and, when it is tapped, continues the saved set at the toast's
 * position. A tap dismisses the toast, then either seeks within the already loaded player or
 * starts the set anew, and opens the full player except when an album is started. It draws only
 * while renderedStartupToast holds a model.
 */
package com.example.beatmonkey.crystal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.media3.session.MediaController

import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.ui.whitelabel.StartupResumeToastBar
import com.example.beatmonkey.crystal.ui.whitelabel.StartupResumeToastModel

internal class StartupToastContent(
    private val renderedStartupToast: androidx.compose.runtime.MutableState<StartupResumeToastModel?>,
    private val startupResumeToastConsumed: androidx.compose.runtime.MutableState<Boolean>,
    private val currentPlayingSet: androidx.compose.runtime.State<LivesetItem?>,
    private val savedPlaybackState: androidx.compose.runtime.State<SavedPlaybackState?>,
    private val viewModel: LivesetViewModel,
    private val context: android.content.Context,
    private val activeStartupResumeToast: androidx.compose.runtime.MutableState<StartupResumeToastModel?>,
    private val mediaController: androidx.compose.runtime.MutableState<MediaController?>,
    private val listenAccumulator: androidx.compose.runtime.MutableState<PlaybackListenAccumulator?>,
    private val currentPositionMs: androidx.compose.runtime.MutableLongState,
    private val pendingSwitchQueue: androidx.compose.runtime.MutableState<List<LivesetItem>?>,
    private val totalDurationMs: androidx.compose.runtime.MutableLongState,
    private val showFullPlayer: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun androidx.compose.animation.AnimatedVisibilityScope.invoke() {
        // Only activeStartupResumeToast is cleared on tap; renderedStartupToast, which this
        // content reads, is left as it is.
        renderedStartupToast.value?.let { model ->
            val onResumeClick = remember(startupResumeToastConsumed, model, currentPlayingSet, savedPlaybackState, viewModel, context) {
                {
                    // The toast is dismissed and marked consumed before playback is touched,
                    // whichever branch follows.
                    activeStartupResumeToast.value = null
                    startupResumeToastConsumed.value = true

                    val controller = mediaController.value
                    val mediaItem = controller?.currentMediaItem
                    // The loaded item counts as this set if its media ID matches, or if its extras
                    // carry an albumId equal to the set ID, as for a track played from an album
                    // set.
                    val isCurrent = mediaItem != null && (mediaItem.mediaId == model.set.id || mediaItem.mediaMetadata.extras?.getString("albumId") == model.set.id)

                    // Seeking applies only when the player still holds this set and is not idle.
                    // An idle player has no prepared media to seek in, so in that case the set is
                    // started over.
                    if (controller != null && isCurrent && controller.playbackState != androidx.media3.common.Player.STATE_IDLE) {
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
                            positionMs = model.positionMs
                        )
                        showFullPlayer.value = true
                    } else {
                        // Album sets are recognised by an al- ID prefix or an al- ID in the stream
                        // URL, and are restarted through playAlbum with autoPlay at the saved
                        // position.
                        if (model.set.id.startsWith("al-") || model.set.audioUrl.contains("stream?id=al-")) {
                            viewModel.playAlbum(model.set.id, startPositionMs = model.positionMs, openPlayer = true)
                        } else {
                            // Any other set is started by playSet at the saved position, and then
                            // the full player is opened.
                            playSet(
                                viewModel = viewModel,
                                mediaController = mediaController,
                                listenAccumulator = listenAccumulator,
                                currentPositionMs = currentPositionMs,
                                pendingSwitchQueue = pendingSwitchQueue,
                                totalDurationMs = totalDurationMs,
                                context = context,
                                set = model.set,
                                startPositionMs = model.positionMs
                            )
                            showFullPlayer.value = true
                        }
                    }
                }
            }

            StartupResumeToastBar(
                model = model,
                onResumeClick = onResumeClick
            )
        }
    }
}
