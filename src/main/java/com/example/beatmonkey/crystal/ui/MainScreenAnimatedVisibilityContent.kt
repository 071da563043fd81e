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
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    override fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
        composer: Composer,
        changed: Int,
    ) {
        // A trace section opens only while a trace is running. The matching check at the end
        // closes it, so both player branches must fall through to that check rather than return
        // early.
        if (isTraceInProgress()) {
            traceEventStart(1561269367, changed, -1, "com.example.beatmonkey.crystal.ui.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:1785)")
        }
        val item = this.activeDisplaySet
        // A position of zero or below is shown as 0. For example, -1 becomes 0, so the player
        // never shows a negative elapsed time.
        val posMs = if (mainScreenPositionMs(this.currentPositionMs) > 0) mainScreenPositionMs(currentPositionMs) else 0L
        // Until the player reports a duration, the set's own metadata is used. With
        // totalDurationMs at 0 and durationSeconds at 3600, durMs becomes 3,600,000. The 1000L
        // factor keeps the product in Long.
        val durMs = if (mainScreenDurationMs(this.totalDurationMs) > 0) mainScreenDurationMs(totalDurationMs) else item.durationSeconds * 1000L
        // The two branches open replace groups with different keys. When the flag flips, the
        // stored slots of one player are dropped instead of being reused by the other.
        if (useLegacyShell) {
            composer.startReplaceGroup(581677450)
            val legIsPlaying = mainScreenIsPlaying(this.isPlaying)
            composer.startReplaceGroup(-673965337)
            // The checks are joined with `or` rather than `||`, so every changed call runs on
            // every composition and keeps its stored comparison value up to date. The toggle is
            // rebuilt when the saved playback state, view model, context or current-set handle
            // changes.
            val togglePlayPauseInvalid = (((composer.changed(this.savedPlaybackState) or composer.changedInstance(this.viewModel)) or composer.changedInstance(this.context)) or composer.changed(this.currentPlayingSet))
            var togglePlayPauseRememberedValue: Any? =
                composer.rememberedValue()
            // Composer.Empty marks the first composition at this position, when nothing has been
            // stored yet.
            if (togglePlayPauseInvalid || togglePlayPauseRememberedValue === Composer.Empty) {
                // The lambda captures state handles rather than their current values. A cached
                // instance therefore still acts on the latest position, duration and controller
                // when tapped.
                val value: Function0<Unit> = {
                    mainScreenTogglePlayPause(viewModel,
                        context,
                        mediaController,
                        savedPlaybackState,
                        currentPositionMs,
                        currentPlayingSet,
                        listenAccumulator,
                        pendingSwitchQueue,
                        totalDurationMs)
                }
                composer.updateRememberedValue(value)
                togglePlayPauseRememberedValue = value
            }
            // Only the Function0 stored above is ever written to this slot, so the cast matches
            // what was stored.
            val legTogglePlayPause = togglePlayPauseRememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673961030)
            val onSeekInvalid = (((composer.changed(this.currentPlayingSet) or composer.changedInstance(this.viewModel)) or composer.changedInstance(this.context)) or composer.changed(this.savedPlaybackState))
            var onSeekRememberedValue: Any? = composer.rememberedValue()
            if (onSeekInvalid || onSeekRememberedValue === Composer.Empty) {
                // The slider's fraction is forwarded unchanged together with the handles. Turning
                // it into a position is done inside mainScreenSeekToFraction.
                val value2: Function1<Float, Unit> = { fraction: Float ->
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
                composer.updateRememberedValue(value2)
                onSeekRememberedValue = value2
            }
            val legOnSeek = onSeekRememberedValue as Function1<Float, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673955806)
            // The skip callbacks are keyed only on the view model and context. The controller and
            // position are reached through handles at tap time, so changes in their contents need
            // no rebuild.
            val skip15BackInvalid = composer.changedInstance(this.viewModel) or composer.changedInstance(this.context)
            var skip15BackRememberedValue: Any? =
                composer.rememberedValue()
            if (skip15BackInvalid || skip15BackRememberedValue === Composer.Empty) {
                val value3: Function0<Unit> = {
                    mainScreenSkip15Back(viewModel,
                        context,
                        mediaController,
                        currentPositionMs)
                }
                composer.updateRememberedValue(value3)
                skip15BackRememberedValue = value3
            }
            val legSkip15Back = skip15BackRememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673951227)
            val skip15ForwardInvalid = composer.changedInstance(this.viewModel) or composer.changedInstance(this.context)
            var skip15ForwardRememberedValue: Any? =
                composer.rememberedValue()
            if (skip15ForwardInvalid || skip15ForwardRememberedValue === Composer.Empty) {
                val value4: Function0<Unit> = {
                    mainScreenSkip15Forward(viewModel,
                        context,
                        mediaController,
                        currentPositionMs)
                }
                composer.updateRememberedValue(value4)
                skip15ForwardRememberedValue = value4
            }
            val legSkip15Forward = skip15ForwardRememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673946255)
            // The previous-set callback captures item directly, so it is keyed on item as well as
            // djs. A different active set must produce a new lambda, or it would search for the
            // old id.
            val onPreviousInvalid = (((composer.changedInstance(this.viewModel) or composer.changed(this.djs)) or composer.changed(item)) or composer.changedInstance(this.context))
            var onPreviousRememberedValue: Any? =
                composer.rememberedValue()
            if (onPreviousInvalid || onPreviousRememberedValue === Composer.Empty) {
                val value5: Function0<Unit> = {
                    val controller = mainScreenMediaController(mediaController)
                    if (controller != null && controller.hasPreviousMediaItem()) {
                        // When the controller's own queue has an earlier entry, Media3 handles the
                        // move and no set is started manually.
                        controller.seekToPreviousMediaItem()
                    } else {
                        // Without a queue, step through every DJ's livesets in order
                        val queue = viewModel.currentQueue.value.takeIf { collection -> collection.isNotEmpty() } ?: mainScreenDjs(
                            djs)
                            .flatMap { dj -> dj.livesets }
                        // Sets are matched by id, and the result is -1 when the active set is
                        // absent from the list.
                        val index = queue.indexOfFirst { liveset -> liveset.id == item.id }
                        // The check index > 0 rules out both the first entry and the not-found
                        // case. At index 3, queue[2] plays; at index 0 or -1, nothing happens.
                        if (index > 0) {
                            val prevItem = queue[index - 1]
                            // mainScreenPlaySet gets the same handles as the other actions, so
                            // switching sets updates the shared position, duration, accumulator
                            // and pending-queue state.
                            mainScreenPlaySet(viewModel,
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
                composer.updateRememberedValue(value5)
                onPreviousRememberedValue = value5
            }
            val legOnPrevious = onPreviousRememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673921050)
            // This uses the same keys as onPrevious for the same reason: the captured item id must
            // match the set currently shown.
            val onNextInvalid = (((composer.changedInstance(this.viewModel) or composer.changed(this.djs)) or composer.changed(item)) or composer.changedInstance(this.context))
            var onNextRememberedValue: Any? =
                composer.rememberedValue()
            if (onNextInvalid || onNextRememberedValue === Composer.Empty) {
                val value6: Function0<Unit> = {
                    val controller = mainScreenMediaController(mediaController)
                    if (controller != null && controller.hasNextMediaItem()) {
                        // When the controller has a following entry, Media3 advances by itself.
                        controller.seekToNextMediaItem()
                    } else {
                        // Without a queue, step through every DJ's livesets in order
                        val queue = viewModel.currentQueue.value.takeIf { collection -> collection.isNotEmpty() } ?: mainScreenDjs(
                            djs)
                            .flatMap { dj -> dj.livesets }
                        val index = queue.indexOfFirst { liveset -> liveset.id == item.id }
                        // Both ends are guarded. With five sets, index 4 has no successor and -1
                        // means not found, so neither starts playback.
                        if (index >= 0 && index < queue.size - 1) {
                            val nextItem = queue[index + 1]
                            mainScreenPlaySet(viewModel,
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
                composer.updateRememberedValue(value6)
                onNextRememberedValue = value6
            }
            val legOnNext = onNextRememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673895924)
            var onCollapseRememberedValue: Any? = composer.rememberedValue()
            // The lambda is remembered with no keys because it captures only the showFullPlayer
            // handle. It is built once per composition position and reused afterwards.
            if (onCollapseRememberedValue === Composer.Empty) {
                // Collapsing only clears the shared flag; the enclosing screen reacts to that
                // flag.
                val value7: Function0<Unit> = { mainScreenSetShowFullPlayer(showFullPlayer, false) }
                composer.updateRememberedValue(value7)
                onCollapseRememberedValue = value7
            }
            val legOnCollapse = onCollapseRememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            // Favourite status is recomputed on every composition from the current id set.
            val legIsFav = mainScreenFavoriteIds(this.favoriteIds).contains(item.id)
            composer.startReplaceGroup(-673888804)
            // The toggle captures item, so it is keyed on item along with the view model and
            // context.
            val onToggleFavInvalid = (composer.changedInstance(this.viewModel) or composer.changedInstance(this.context)) or composer.changed(item)
            var onToggleFavRememberedValue: Any? =
                composer.rememberedValue()
            if (onToggleFavInvalid || onToggleFavRememberedValue === Composer.Empty) {
                val value8: Function0<Unit> = {
                    viewModel.toggleFavorite(context,
                        item)
                }
                composer.updateRememberedValue(value8)
                onToggleFavRememberedValue = value8
            }
            val legOnToggleFav = onToggleFavRememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            // Pins are read on every composition and passed as a plain list.
            val legCurrentPins = mainScreenCurrentTrackPins(this.currentTrackPins)
            composer.startReplaceGroup(-673881921)
            val legOnAddPinInvalid = composer.changedInstance(this.viewModel) or composer.changed(item)
            var legOnAddPinRememberedValue: Any? =
                composer.rememberedValue()
            if (legOnAddPinInvalid || legOnAddPinRememberedValue === Composer.Empty) {
                // The position is read at tap time and converted to seconds as a Double, so 90,500
                // ms is pinned at 90.5.
                val value9: Function0<Unit> = { viewModel.addPinForCurrentTrack(item.id, mainScreenPositionMs(currentPositionMs) / 1000.0) }
                composer.updateRememberedValue(value9)
                legOnAddPinRememberedValue = value9
            }
            val legOnAddPinAtCurrentTime = legOnAddPinRememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            val legViewModel = this.viewModel
            // The direct-tracklist flag is read on every composition. The matching dismiss
            // callback below clears it.
            val legShowTracklistDirectly = mainScreenShowTracklistDirectly(this.showTracklistDirectly)
            composer.startReplaceGroup(-673869105)
            var onDismissTracklistRememberedValue: Any? = composer.rememberedValue()
            if (onDismissTracklistRememberedValue === Composer.Empty) {
                val value10: Function0<Unit> = { mainScreenSetShowTracklistDirectly(showTracklistDirectly, false) }
                composer.updateRememberedValue(value10)
                onDismissTracklistRememberedValue = value10
            }
            val legOnDismissTracklist = onDismissTracklistRememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            // The legacy player receives the computed position and duration, every cached
            // callback, and the audio processor read from PlaybackService during composition.
            CrystalPlayerScreen(currentDjSet = item, isPlaying = legIsPlaying, currentPositionMs = posMs, totalDurationMs = durMs, onTogglePlayPause = legTogglePlayPause, onSeek = legOnSeek, onSkip15Back = legSkip15Back, onSkip15Forward = legSkip15Forward, onPrevious = legOnPrevious, onNext = legOnNext, onCollapse = legOnCollapse, isFavorite = legIsFav, onToggleFavorite = legOnToggleFav, pins = legCurrentPins, onAddPinAtCurrentTime = legOnAddPinAtCurrentTime, viewModel = legViewModel, showTracklist = legShowTracklistDirectly, onDismissTracklist = legOnDismissTracklist, audioProcessor = PlaybackService.audioProcessor)
            // This closes the legacy replace group. Every start has a matching end, so the
            // composer's group structure stays balanced.
            composer.endReplaceGroup()
        } else {
            // The booth branch reads the same shared states and also passes the owned tracklist
            // and theme.
            composer.startReplaceGroup(585132989)
            val bmIsPlaying = mainScreenIsPlaying(this.isPlaying)
            // ownedTracklist is a plain constructor value, not a state, and it is passed as it is,
            // including null.
            val bmTracklist = this.ownedTracklist
            val bmPins = mainScreenCurrentTrackPins(this.currentTrackPins)
            val bmIsFav = mainScreenFavoriteIds(this.favoriteIds).contains(item.id)
            val bmTheme = mainScreenThemeId(this.themeId)
            composer.startReplaceGroup(-673844541)
            // The play/pause toggle is keyed on the same inputs as in the legacy branch. It is
            // stored in its own group, so the two branches never share a slot.
            val onTogglePlayPauseInvalid = (((composer.changed(this.savedPlaybackState) or composer.changedInstance(this.viewModel)) or composer.changedInstance(this.context)) or composer.changed(this.currentPlayingSet))
            var onTogglePlayPauseRememberedValue1: Any? =
                composer.rememberedValue()
            if (onTogglePlayPauseInvalid || onTogglePlayPauseRememberedValue1 === Composer.Empty) {
                val value11: Function0<Unit> = {
                    mainScreenTogglePlayPause(viewModel,
                        context,
                        mediaController,
                        savedPlaybackState,
                        currentPositionMs,
                        currentPlayingSet,
                        listenAccumulator,
                        pendingSwitchQueue,
                        totalDurationMs)
                }
                composer.updateRememberedValue(value11)
                onTogglePlayPauseRememberedValue1 = value11
            }
            val bmOnTogglePlayPause = onTogglePlayPauseRememberedValue1 as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673842201)
            // Marking as played captures item.id, so it is rebuilt when the active set changes.
            val onMarkAsPlayedInvalid = (composer.changedInstance(this.viewModel) or composer.changedInstance(this.context)) or composer.changed(item)
            var onMarkAsPlayedRememberedValue: Any? =
                composer.rememberedValue()
            if (onMarkAsPlayedInvalid || onMarkAsPlayedRememberedValue === Composer.Empty) {
                // The callback returns the Boolean produced by mainScreenMarkCurrentAsPlayed. The
                // duration argument supplied by the booth screen is forwarded as the last
                // parameter.
                val value17: Function1<Long, Boolean> = { dur: Long ->
                    mainScreenMarkCurrentAsPlayed(this@MainScreenAnimatedVisibilityContent.viewModel,
                        this@MainScreenAnimatedVisibilityContent.context,
                        this@MainScreenAnimatedVisibilityContent.mediaController,
                        this@MainScreenAnimatedVisibilityContent.totalDurationMs,
                        this@MainScreenAnimatedVisibilityContent.currentPositionMs,
                        item.id,
                        dur)
                }
                // The new lambda is assigned to the local before it is stored. This has the same
                // effect as storing it first, because both refer to one instance.
                onMarkAsPlayedRememberedValue = value17
                composer.updateRememberedValue(onMarkAsPlayedRememberedValue)
            }
            val bmOnMarkAsPlayed = onMarkAsPlayedRememberedValue as Function1<Long, Boolean>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673838888)
            val onSeekToPositionMsInvalid = ((composer.changed(this.currentPlayingSet) or composer.changed(this.savedPlaybackState)) or composer.changedInstance(this.viewModel)) or composer.changedInstance(this.context)
            var onSeekToPositionMsRememberedValue: Any? =
                composer.rememberedValue()
            if (onSeekToPositionMsInvalid || onSeekToPositionMsRememberedValue === Composer.Empty) {
                // Absolute seeks go straight to mainScreenSeekToPositionMs in milliseconds,
                // together with the handles it updates.
                val value12: Function1<Long, Unit> = { posMsSeek: Long ->
                    mainScreenSeekToPositionMs(mediaController,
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
                composer.updateRememberedValue(value12)
                onSeekToPositionMsRememberedValue = value12
            }
            val bmOnSeekToPositionMs = onSeekToPositionMsRememberedValue as Function1<Long, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673835768)
            val onJumpBySecondsInvalid = (((composer.changed(this.currentPlayingSet) or composer.changed(this.savedPlaybackState)) or composer.changedInstance(this.viewModel)) or composer.changedInstance(this.context))
            var onJumpBySecondsRememberedValue: Any? =
                composer.rememberedValue()
            if (onJumpBySecondsInvalid || onJumpBySecondsRememberedValue === Composer.Empty) {
                // A relative jump is computed from the live position and clamped at zero. From
                // 10,000 ms, a jump of -15 seconds gives -5,000, which is clamped to 0. Only the
                // lower bound is enforced here.
                val value13: Function1<Int, Unit> = { deltaSeconds: Int ->
                    val newPosMs = (mainScreenPositionMs(currentPositionMs) + deltaSeconds.toLong() * 1000L).coerceAtLeast(0L)
                    mainScreenSeekToPositionMs(mediaController,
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
                composer.updateRememberedValue(value13)
                onJumpBySecondsRememberedValue = value13
            }
            val bmOnJumpBySeconds = onJumpBySecondsRememberedValue as Function1<Int, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673827272)
            // This duplicates the legacy favourite toggle under its own group key, with the same
            // keys: view model, context and item.
            val onToggleFavInvalid2 = (composer.changedInstance(this.viewModel) or composer.changedInstance(this.context)) or composer.changed(item)
            var onToggleFavRememberedValue2: Any? =
                composer.rememberedValue()
            if (onToggleFavInvalid2 || onToggleFavRememberedValue2 === Composer.Empty) {
                val value14: Function0<Unit> = {
                    viewModel.toggleFavorite(context,
                        item)
                }
                composer.updateRememberedValue(value14)
                onToggleFavRememberedValue2 = value14
            }
            val bmOnToggleFav = onToggleFavRememberedValue2 as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673824185)
            // Only navController is checked, because the lambda otherwise captures only the
            // isNavVisible handle and the id passed in.
            val onAlbumClickInvalid = composer.changed(this.navController)
            var onAlbumClickRememberedValue: Any? =
                composer.rememberedValue()
            if (onAlbumClickInvalid || onAlbumClickRememberedValue === Composer.Empty) {
                // Navigation is made visible before the SetDetail route is pushed, so the
                // destination opens with the navigation shown.
                val value18: Function1<String, Unit> = { setId: String ->
                    mainScreenSetNavVisible(this@MainScreenAnimatedVisibilityContent.isNavVisible, true)
                    this@MainScreenAnimatedVisibilityContent.navController.push(WlRoute.SetDetail(setId))
                }
                onAlbumClickRememberedValue = value18
                composer.updateRememberedValue(onAlbumClickRememberedValue)
            }
            val bmOnAlbumClick = onAlbumClickRememberedValue as Function1<String, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-673816952)
            var onDismissRememberedValue: Any? = composer.rememberedValue()
            // The dismiss lambda has no keys. It only clears the shared showFullPlayer flag, which
            // collapses the player just as onCollapse does in the legacy branch.
            if (onDismissRememberedValue === Composer.Empty) {
                val value15: Function0<Unit> = { mainScreenSetShowFullPlayer(showFullPlayer, false) }
                composer.updateRememberedValue(value15)
                onDismissRememberedValue = value15
            }
            val bmOnDismiss = onDismissRememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            // The view model itself is passed to the booth screen as fullDetails.
            val bmFullDetails = this.viewModel
            val bmShowTracklistDirectly = mainScreenShowTracklistDirectly(this.showTracklistDirectly)
            composer.startReplaceGroup(-673809809)
            var onDismissTracklistRememberedValue1: Any? = composer.rememberedValue()
            if (onDismissTracklistRememberedValue1 === Composer.Empty) {
                // Dismissing the tracklist clears the shared flag. The next composition then
                // passes false as showTracklistDirectly.
                val value16: Function0<Unit> = { mainScreenSetShowTracklistDirectly(showTracklistDirectly, false) }
                composer.updateRememberedValue(value16)
                onDismissTracklistRememberedValue1 = value16
            }
            val bmOnDismissTracklist = onDismissTracklistRememberedValue1 as Function0<Unit>
            composer.endReplaceGroup()
            // The booth player gets the same position and duration values as the legacy player,
            // along with its own set of cached callbacks, the tracklist, theme, pins and the
            // PlaybackService audio processor.
            BoothPlayerScreen(activeSet = item, isPlaying = bmIsPlaying, currentPositionMs = posMs, totalDurationMs = durMs, tracklist = bmTracklist, pins = bmPins, isFavorite = bmIsFav, themeId = bmTheme, onTogglePlayPause = bmOnTogglePlayPause, onMarkAsPlayed = bmOnMarkAsPlayed, onSeekToPositionMs = bmOnSeekToPositionMs, onJumpBySeconds = bmOnJumpBySeconds, onToggleFavorite = bmOnToggleFav, onAlbumClick = bmOnAlbumClick, onDismiss = bmOnDismiss, fullDetails = bmFullDetails, showTracklistDirectly = bmShowTracklistDirectly, onDismissTracklist = bmOnDismissTracklist, audioProcessor = PlaybackService.audioProcessor)
            composer.endReplaceGroup()
        }
        // This closes the trace section opened at the start. It runs after either branch.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
