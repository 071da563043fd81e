/*
 * Shows the full player for the active liveset inside an animated-visibility transition, drawing
 * either CrystalPlayerScreen or BoothPlayerScreen depending on useLegacyShell. On each composition
 * it reads the shared playback states (position, duration, playing flag, favourites, pins, theme)
 * and builds the callbacks that send playback actions to the mainScreen* helpers, the view model,
 * the media controller and the navigation controller. Each callback is stored in the composer and
 * rebuilt only when the inputs it is keyed on change, so frequent position updates reuse the same
 * lambda instances. The mutable states come from the enclosing screen and are shared with it:
 * callbacks write showFullPlayer, showTracklistDirectly and isNavVisible, and they hand the
 * position, duration, accumulator and pending-queue handles to the helpers.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.session.MediaController
import com.example.beatmonkey.crystal.PlaybackService
import com.example.beatmonkey.crystal.data.DJItem
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.PlaybackListenAccumulator
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.whitelabel.BoothPlayerScreen
import com.example.beatmonkey.crystal.ui.whitelabel.WhiteLabelNavController
import com.example.beatmonkey.crystal.ui.whitelabel.WlRoute

/**
 * Holds the values and state handles of the enclosing screen and serves as AnimatedVisibility
 * content: a Function3 that takes the visibility scope, the composer and the changed bitmask.
 * Values are read from the state handles through mainScreen* accessors during composition.
 * Callbacks capture the handles themselves, so they see the latest values when they run.
 */
internal class MainScreenAnimatedVisibilityContent(
    private val activeDisplaySet: LivesetItem,
    private val useLegacyShell: Boolean,
    private val savedPlaybackState: State<SavedPlaybackState?>,
    private val viewModel: LivesetViewModel,
    private val context: Context,
    private val currentPlayingSet: State<LivesetItem?>,
    private val djs: State<List<DJItem>>,
    private val ownedTracklist: TracklistResponse?,
    private val navController: WhiteLabelNavController,
    private val currentPositionMs: MutableLongState,
    private val totalDurationMs: MutableLongState,
    private val isPlaying: State<Boolean>,
    private val mediaController: MutableState<MediaController?>,
    private val listenAccumulator: MutableState<PlaybackListenAccumulator?>,
    private val pendingSwitchQueue: MutableState<List<LivesetItem>?>,
    private val showFullPlayer: MutableState<Boolean>,
    private val favoriteIds: State<Set<String>>,
    private val currentTrackPins: State<List<PinItem>>,
    private val showTracklistDirectly: MutableState<Boolean>,
    private val themeId: State<Int>,
    private val isNavVisible: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        val item = this.activeDisplaySet
        val posMs = if (mainScreenPositionMs(this.currentPositionMs) > 0) mainScreenPositionMs(currentPositionMs) else 0L
        val durMs = if (mainScreenDurationMs(this.totalDurationMs) > 0) mainScreenDurationMs(totalDurationMs) else item.durationSeconds * 1000L
        val onTogglePlayPause: () -> Unit = remember(savedPlaybackState, viewModel, context, currentPlayingSet) {
            {
                togglePlayPause(viewModel,
                    context,
                    mediaController,
                    savedPlaybackState,
                    currentPositionMs,
                    currentPlayingSet,
                    listenAccumulator,
                    pendingSwitchQueue,
                    totalDurationMs)
            }
        }
        val onToggleFav: () -> Unit = remember(viewModel, context, item) {
            {
                viewModel.toggleFavorite(context,
                    item)
            }
        }
        val onCollapse: () -> Unit = remember { { mainScreenSetShowFullPlayer(showFullPlayer, false) } }
        val onDismissTracklist: () -> Unit = remember { { mainScreenSetShowTracklistDirectly(showTracklistDirectly, false) } }
        val isFav = mainScreenFavoriteIds(this.favoriteIds).contains(item.id)
        val currentPins = mainScreenCurrentTrackPins(this.currentTrackPins)
        if (useLegacyShell) {
            val legIsPlaying = mainScreenIsPlaying(this.isPlaying)
            val legOnSeek: (Float) -> Unit = remember(currentPlayingSet, viewModel, context, savedPlaybackState) {
                { fraction: Float ->
                    mainScreenSeekToFraction(mediaController,
                        currentPlayingSet,
                        totalDurationMs,
                        viewModel,
                        listenAccumulator,
                        currentPositionMs,
                        pendingSwitchQueue,
                        context,
                        savedPlaybackState,
                        fraction)
                }
            }
            val legSkip15Back: () -> Unit = remember(viewModel, context) {
                {
                    mainScreenSkip15Back(viewModel,
                        context,
                        mediaController,
                        currentPositionMs)
                }
            }
            val legSkip15Forward: () -> Unit = remember(viewModel, context) {
                {
                    mainScreenSkip15Forward(viewModel,
                        context,
                        mediaController,
                        currentPositionMs)
                }
            }
            val legOnPrevious: () -> Unit = remember(viewModel, djs, item, context) {
                {
                    val controller = mainScreenMediaController(mediaController)
                    if (controller != null && controller.hasPreviousMediaItem()) {
                        controller.seekToPreviousMediaItem()
                    } else {
                        val queue = viewModel.currentQueue.value.takeIf { collection -> collection.isNotEmpty() } ?: mainScreenDjs(
                            djs)
                            .flatMap { dj -> dj.livesets }
                        val index = queue.indexOfFirst { liveset -> liveset.id == item.id }
                        if (index > 0) {
                            val prevItem = queue[index - 1]
                            playSet(viewModel,
                                mediaController,
                                listenAccumulator,
                                currentPositionMs,
                                pendingSwitchQueue,
                                totalDurationMs,
                                context,
                                prevItem)
                        }
                    }
                }
            }
            val legOnNext: () -> Unit = remember(viewModel, djs, item, context) {
                {
                    val controller = mainScreenMediaController(mediaController)
                    if (controller != null && controller.hasNextMediaItem()) {
                        controller.seekToNextMediaItem()
                    } else {
                        val queue = viewModel.currentQueue.value.takeIf { collection -> collection.isNotEmpty() } ?: mainScreenDjs(
                            djs)
                            .flatMap { dj -> dj.livesets }
                        val index = queue.indexOfFirst { liveset -> liveset.id == item.id }
                        if (index >= 0 && index < queue.size - 1) {
                            val nextItem = queue[index + 1]
                            playSet(viewModel,
                                mediaController,
                                listenAccumulator,
                                currentPositionMs,
                                pendingSwitchQueue,
                                totalDurationMs,
                                context,
                                nextItem)
                        }
                    }
                }
            }
            val legOnAddPinAtCurrentTime: () -> Unit = remember(viewModel, item) {
                { viewModel.addPinForCurrentTrack(item.id, mainScreenPositionMs(currentPositionMs) / 1000.0) }
            }
            CrystalPlayerScreenCall(item, legIsPlaying, posMs, durMs, onTogglePlayPause, legOnSeek, legSkip15Back, legSkip15Forward, legOnPrevious, legOnNext, onCollapse, isFav, onToggleFav, currentPins, legOnAddPinAtCurrentTime, viewModel, mainScreenShowTracklistDirectly(this.showTracklistDirectly), onDismissTracklist, PlaybackService.audioProcessor, Modifier, 0, 0, 0)()
        } else {
            val bmOnMarkAsPlayed: (Long) -> Boolean = remember(viewModel, context, item) {
                { dur: Long ->
                    mainScreenMarkCurrentAsPlayed(viewModel,
                        context,
                        mediaController,
                        totalDurationMs,
                        currentPositionMs,
                        item.id,
                        dur)
                }
            }
            val bmOnSeekToPositionMs: (Long) -> Unit = remember(currentPlayingSet, savedPlaybackState, viewModel, context) {
                { posMsSeek: Long ->
                    seekToPositionMs(mediaController,
                        currentPlayingSet,
                        savedPlaybackState,
                        viewModel,
                        listenAccumulator,
                        currentPositionMs,
                        pendingSwitchQueue,
                        totalDurationMs,
                        context,
                        posMsSeek)
                }
            }
            val bmOnJumpBySeconds: (Int) -> Unit = remember(currentPlayingSet, savedPlaybackState, viewModel, context) {
                { deltaSeconds: Int ->
                    val newPosMs = (mainScreenPositionMs(currentPositionMs) + deltaSeconds.toLong() * 1000L).coerceAtLeast(0L)
                    seekToPositionMs(mediaController,
                        currentPlayingSet,
                        savedPlaybackState,
                        viewModel,
                        listenAccumulator,
                        currentPositionMs,
                        pendingSwitchQueue,
                        totalDurationMs,
                        context,
                        newPosMs)
                }
            }
            val bmOnAlbumClick: (String) -> Unit = remember(navController) {
                { setId: String ->
                    mainScreenSetNavVisible(isNavVisible, true)
                    navController.push(WlRoute.SetDetail(setId))
                }
            }
            BoothPlayerScreen(currentSet = item, isPlaying = mainScreenIsPlaying(this.isPlaying), currentPositionMs = posMs, totalDurationMs = durMs, tracklist = this.ownedTracklist, pins = currentPins, isFavorite = isFav, themeId = mainScreenThemeId(this.themeId), onPlayPauseClick = onTogglePlayPause, onMarkAsPlayed = bmOnMarkAsPlayed, onSeekToMs = bmOnSeekToPositionMs, onSkipSeconds = bmOnJumpBySeconds, onToggleFavorite = onToggleFav, onOpenSetPage = bmOnAlbumClick, onDismiss = onCollapse, viewModel = viewModel, openTracklistDirectly = mainScreenShowTracklistDirectly(this.showTracklistDirectly), onTracklistDirectlyHandled = onDismissTracklist, projectMAudioProcessor = PlaybackService.audioProcessor)
        }
    }
}
