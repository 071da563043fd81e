/*
 * Exposes a Sonos speaker, driven by SonosPlaybackEngine, as a Media3 SimpleBasePlayer so that
 * standard UI and session code can observe and control it. Engine updates reach the player through
 * a StateFlow collector that calls invalidateState. getState then rebuilds the whole Player state
 * from engine.state.value, plus a local list of Media3 items (adapterMediaItems) that supplies
 * richer items than the engine queue's identities. Commands go out either through
 * SonosRemotePlayIntentController (play/pause, prepare, stop, set items, skips) or as
 * fire-and-forget engine coroutines (seek, queue edits, volume, mute). Every handler returns an
 * already-completed future, so the base class reads getState again at once instead of showing a
 * placeholder state. After release, handlers do nothing and getState reports an empty idle player.
 */
package com.example.beatmonkey.crystal.sonos

import android.os.Bundle
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.util.Sanitizer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Adapter mapping typed [SonosPlaybackEngine.SonosEngineState] and playback intents to a standard [Player] interface
 * for seamless UI observation, queue mutations, and honest transport state mapping.
 */
class SonosPlaybackAdapter(
    private val engine: SonosPlaybackEngine,
    private val scope: CoroutineScope,
    private val intentController: SonosRemotePlayIntentController,
    mainLooper: Looper = Looper.getMainLooper(),
    private val operationFence: () -> Boolean = { true },
    private val onInvalidStreamRejected: (String) -> Unit = {},
    private val onReleased: () -> Unit = {},
) : SimpleBasePlayer(mainLooper) {

    // Handle to the engine-state collector started in init; release cancels it and clears it to
    // null.
    private var stateObserverJob: Job? = null
    // Mirror of the Media3 items the caller supplied, kept in engine queue order. getState reuses
    // an entry only when its mediaId matches the engine queue at the same index. Queue handlers
    // update it right away, and the engine catches up later from its own coroutine.
    private var adapterMediaItems: List<MediaItem> = emptyList()
    // Set once by handleRelease and never cleared. Every handler checks it and does nothing when
    // it is set, and getState uses it to report an empty idle player.
    private var isAdapterReleased: Boolean = false

    // Tuning values and immutable Media3 descriptors shared by every adapter instance, plus the
    // pure state-mapping function.
    companion object {
        /**
         * Used for both the seek-back and the seek-forward increment reported in the player state.
         */
        private const val SEEK_INCREMENT_MS = 15_000L
        /**
         * A seek-to-previous within the first 3 s of the current item goes to the previous item;
         * after that it restarts the current item. The base Player contract applies this rule.
         */
        private const val MAX_SEEK_TO_PREVIOUS_MS = 3_000L
        /**
         * Volume change per increase/decrease call, on the 0–100 device scale that getState
         * reports.
         */
        private const val VOLUME_STEP = 2

        /**
         * Reported in every state as music content with media usage.
         */
        val SONOS_AUDIO_ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        /**
         * Repeat and shuffle commands are left out, which matches the failing handleSetRepeatMode
         * and handleSetShuffleModeEnabled.
         */
        val SONOS_AVAILABLE_COMMANDS: Player.Commands = Player.Commands.Builder()
            .addAll(
                Player.COMMAND_PLAY_PAUSE,
                Player.COMMAND_PREPARE,
                Player.COMMAND_STOP,
                Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_MEDIA_ITEM,
                Player.COMMAND_SEEK_BACK,
                Player.COMMAND_SEEK_FORWARD,
                Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
                Player.COMMAND_GET_TIMELINE,
                Player.COMMAND_GET_MEDIA_ITEMS_METADATA,
                Player.COMMAND_GET_METADATA,
                Player.COMMAND_SET_MEDIA_ITEM,
                Player.COMMAND_CHANGE_MEDIA_ITEMS,
                Player.COMMAND_GET_AUDIO_ATTRIBUTES,
                Player.COMMAND_GET_DEVICE_VOLUME,
                Player.COMMAND_SET_DEVICE_VOLUME,
                Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS,
                Player.COMMAND_ADJUST_DEVICE_VOLUME,
                Player.COMMAND_ADJUST_DEVICE_VOLUME_WITH_FLAGS,
                Player.COMMAND_RELEASE,
            )
            .build()

        /** Intermediate result for testable playback state mapping. */
        internal data class AdapterUiPlaybackState(
            val playbackState: Int,
            val isLoading: Boolean,
            val playWhenReady: Boolean,
        )

        /**
         * Pure mapping from typed engine state to Media3 playback state fields.
         * Extracted for direct unit testing of deterministic transition semantics.
         */
        internal fun computeAdapterPlaybackState(
            engineState: SonosPlaybackEngine.SonosEngineState,
            playlistEmpty: Boolean,
            isReleased: Boolean,
            hasError: Boolean,
            shieldIntendedPause: Boolean = false,
        ): AdapterUiPlaybackState {
            // Checked in order, and the first match wins: released or empty playlist, then error,
            // then engine ENDED, then IDLE, then buffering or play-intent-not-yet-confirmed, then
            // READY. Example: engine not BUFFERING, playWhenReadyIntent = true, confirmedIsPlaying
            // = false, no shield gives BUFFERING/loading/playWhenReady = true. With the shield
            // active, the same input falls through to READY with playWhenReady = false.
            return if (isReleased || playlistEmpty) {
                AdapterUiPlaybackState(
                    playbackState = if (isReleased || engineState.playbackState != SonosPlaybackEngine.EnginePlaybackState.ENDED) {
                        Player.STATE_IDLE
                    } else {
                        Player.STATE_ENDED
                    },
                    isLoading = false,
                    playWhenReady = false,
                )
            } else if (hasError) {
                // A mapped transport error forces IDLE with no play intent, whatever the engine's
                // transport state is.
                AdapterUiPlaybackState(Player.STATE_IDLE, false, false)
            } else if (engineState.playbackState == SonosPlaybackEngine.EnginePlaybackState.ENDED) {
                AdapterUiPlaybackState(Player.STATE_ENDED, false, false)
            } else if (engineState.playbackState == SonosPlaybackEngine.EnginePlaybackState.IDLE) {
                // IDLE keeps the user's play intent visible unless an intended pause is being
                // shielded.
                AdapterUiPlaybackState(
                    Player.STATE_IDLE,
                    false,
                    if (shieldIntendedPause) false else engineState.playWhenReadyIntent,
                )
            } else if (
                engineState.playbackState == SonosPlaybackEngine.EnginePlaybackState.BUFFERING ||
                (!shieldIntendedPause && engineState.playWhenReadyIntent && !engineState.confirmedIsPlaying)
            ) {
                // A play request the speaker has not yet confirmed shows as loading, so the UI
                // does not show "playing" too early.
                AdapterUiPlaybackState(
                    Player.STATE_BUFFERING,
                    true,
                    if (shieldIntendedPause) false else engineState.playWhenReadyIntent,
                )
            } else {
                // In READY, playWhenReady follows what the speaker confirmed it is doing, not the
                // requested intent.
                AdapterUiPlaybackState(
                    Player.STATE_READY,
                    false,
                    if (shieldIntendedPause) false else engineState.confirmedIsPlaying,
                )
            }
        }
    }

    // Starts collecting before the constructor returns, because of UNDISPATCHED, so the first
    // StateFlow value is consumed immediately.
    init {
        // Skip the initial StateFlow replay; later engine updates invalidate the player state.
        stateObserverJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var firstEmission = true
            engine.state.collect { engineState ->
                if (firstEmission) {
                    firstEmission = false
                    return@collect
                }
                // Runs on every later emission, so the controller can drop a pending intended
                // pause as soon as the speaker reports it is playing.
                intentController.clearIntendedPauseIfSpeakerPlaying(engineState.confirmedIsPlaying)
                if (!isAdapterReleased) {
                    invalidateState()
                }
            }
        }
    }

    // Replaces the mirror with a copy of the list, so later changes to the caller's list do not
    // affect it. Must be called on the player's application thread.
    fun syncMediaItems(items: List<MediaItem>) {
        verifyApplicationThread()
        adapterMediaItems = items.toList()
        if (!isAdapterReleased) {
            invalidateState()
        }
    }

    // Returns a copy, so callers cannot mutate the adapter's mirror.
    fun currentMediaItemsSnapshot(): List<MediaItem> {
        verifyApplicationThread()
        return adapterMediaItems.toList()
    }

    // Asks the engine for one state poll. Any new state arrives through the engine.state collector
    // and not through this result.
    suspend fun pollNow(): Result<Unit> {
        return engine.pollOnce()
    }

    // Called by SimpleBasePlayer after invalidateState or a completed handler. It rebuilds
    // everything from the current engine snapshot and the item mirror.
    override fun getState(): State {
        val engineState = engine.state.value
        val playlist = if (engineState.queue.isEmpty() || isAdapterReleased) {
            emptyList()
        } else {
            // UIDs combine index and mediaId, so the same track queued twice still gets distinct
            // UIDs. The index also ties each entry to its mirror slot.
            engineState.queue.mapIndexed { index, item ->
                val cachedItem = adapterMediaItems.getOrNull(index)?.takeIf { it.mediaId == item.mediaId }
                val baseMediaItem = cachedItem ?: fallbackMediaItemFromIdentity(item)

                // Only the current item uses the speaker-confirmed duration. Example: a confirmed
                // 240000 ms becomes 240000000 µs. Other items use their queue duration, and a null
                // or zero duration becomes TIME_UNSET.
                val durationMs = if (index == engineState.currentIndex && engineState.confirmedDurationMs > 0) {
                    engineState.confirmedDurationMs
                } else {
                    item.durationMs ?: 0L
                }
                val durationUs = if (durationMs > 0) durationMs * 1000L else C.TIME_UNSET

                val mergedMetadata = mergeIdentityMetadata(baseMediaItem.mediaMetadata, item)
                // mergeIdentityMetadata returns the same instance when nothing is missing, so
                // items are rebuilt only when identity fields were actually filled in.
                val iMediaItem = if (baseMediaItem.mediaMetadata != mergedMetadata) {
                    baseMediaItem.buildUpon().setMediaMetadata(mergedMetadata).build()
                } else {
                    baseMediaItem
                }

                MediaItemData.Builder("sonos_${index}_${item.mediaId}")
                    .setMediaItem(iMediaItem)
                    .setMediaMetadata(mergedMetadata)
                    .setIsSeekable(true)
                    .setDurationUs(durationUs)
                    .build()
            }
        }

        // A released adapter never reports an error, so it stays plainly IDLE.
        val transportError = if (!isAdapterReleased) mapTransportError(engineState.lastError) else null
        val uiPlayback = computeAdapterPlaybackState(
            engineState = engineState,
            playlistEmpty = playlist.isEmpty(),
            isReleased = isAdapterReleased,
            hasError = transportError != null,
            shieldIntendedPause = intentController.shouldShieldIntendedPause(),
        )

        // Clamps the engine index into the playlist. Example: engine index 7 with 5 items reports
        // index 4.
        val currentIndex = if (playlist.isEmpty()) {
            C.INDEX_UNSET
        } else {
            engineState.currentIndex.coerceIn(0, playlist.lastIndex)
        }

        // Repeat and shuffle are always reported off. Volume is clamped to the 0–100 range
        // declared in DeviceInfo, and the routing id is the speaker's coordinatorUuid, which is
        // null when no speaker is known.
        val playerBuilder = State.Builder()
            .setAvailableCommands(SONOS_AVAILABLE_COMMANDS)
            .setAudioAttributes(SONOS_AUDIO_ATTRIBUTES)
            .setDeviceInfo(
                DeviceInfo.Builder(DeviceInfo.PLAYBACK_TYPE_REMOTE)
                    .setMinVolume(0)
                    .setMaxVolume(100)
                    .setRoutingControllerId(engineState.speaker?.coordinatorUuid)
                    .build(),
            )
            .setDeviceVolume(engineState.volume.coerceIn(0, 100))
            .setIsDeviceMuted(engineState.isMuted)
            .setRepeatMode(Player.REPEAT_MODE_OFF)
            .setShuffleModeEnabled(false)
            .setSeekBackIncrementMs(SEEK_INCREMENT_MS)
            .setSeekForwardIncrementMs(SEEK_INCREMENT_MS)
            .setMaxSeekToPreviousPositionMs(MAX_SEEK_TO_PREVIOUS_MS)
            .setPlaylist(playlist)
            .setCurrentMediaItemIndex(currentIndex)
            .setPlaybackState(uiPlayback.playbackState)
            .setPlayWhenReady(uiPlayback.playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setIsLoading(uiPlayback.isLoading)
            .setPlayerError(transportError)

        // An empty player reports position zero. Otherwise the last speaker-confirmed position is
        // used, with negative values clamped to 0.
        if (playlist.isEmpty()) {
            playerBuilder.setContentPositionMs(PositionSupplier.ZERO)
        } else {
            playerBuilder.setContentPositionMs(engineState.confirmedPositionMs.coerceAtLeast(0L))
        }

        return playerBuilder.build()
    }

    // Only records the intent with the controller. The visible play state changes when the engine
    // reports back.
    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        if (isAdapterReleased) return Futures.immediateVoidFuture()
        intentController.onSetPlayWhenReady(playWhenReady)
        return Futures.immediateVoidFuture()
    }

    override fun handlePrepare(): ListenableFuture<*> {
        if (isAdapterReleased) return Futures.immediateVoidFuture()
        intentController.onPrepare()
        return Futures.immediateVoidFuture()
    }

    override fun handleStop(): ListenableFuture<*> {
        if (isAdapterReleased) return Futures.immediateVoidFuture()
        intentController.onStop()
        return Futures.immediateVoidFuture()
    }

    // Runs once and is idempotent. The flag is set first, so any emission still in flight skips
    // invalidateState. The observer is then cancelled, the mirror emptied, the controller told to
    // clear or stop, and the owner notified last.
    override fun handleRelease(): ListenableFuture<*> {
        if (!isAdapterReleased) {
            isAdapterReleased = true
            stateObserverJob?.cancel()
            stateObserverJob = null
            adapterMediaItems = emptyList()
            intentController.onClearOrStop()
            onReleased()
        }
        return Futures.immediateVoidFuture()
    }

    // Fails instead of ignoring the request, because Sonos playback here always runs with repeat
    // off.
    override fun handleSetRepeatMode(repeatMode: Int): ListenableFuture<*> {
        return Futures.immediateFailedFuture<Void>(UnsupportedOperationException("Herhaalmodus wordt niet ondersteund op Sonos"))
    }

    override fun handleSetShuffleModeEnabled(shuffleModeEnabled: Boolean): ListenableFuture<*> {
        return Futures.immediateFailedFuture<Void>(UnsupportedOperationException("Shuffle wordt niet ondersteund op Sonos"))
    }

    // Same-item seeks go straight to the engine. A seek to another index becomes a skip through
    // the controller, which carries the position with it.
    override fun handleSeek(
        mediaItemIndex: Int,
        positionMs: Long,
        seekCommand: Int,
    ): ListenableFuture<*> {
        if (isAdapterReleased) return Futures.immediateVoidFuture()
        val state = engine.state.value
        if (state.queue.isEmpty()) return Futures.immediateVoidFuture()

        // TIME_UNSET (a default-position seek) and negative positions both become 0 ms.
        val safePositionMs = if (positionMs == C.TIME_UNSET) 0L else positionMs.coerceAtLeast(0L)

        val currentIndex = state.currentIndex.coerceIn(0, state.queue.lastIndex)
        // An unset index means the current item. Out-of-range indices are clamped. Example: index
        // 9 on a 4-item queue becomes 3.
        val targetIndex = if (mediaItemIndex == C.INDEX_UNSET) {
            currentIndex
        } else {
            mediaItemIndex.coerceIn(0, state.queue.lastIndex)
        }
        if (targetIndex != currentIndex) {
            intentController.onSkipToIndex(targetIndex, null, safePositionMs)
            return Futures.immediateVoidFuture()
        }

        // The controller can veto an in-item seek, for example while it is suppressing prepares.
        // The future still completes normally.
        if (intentController.shouldSuppressPrepare()) return Futures.immediateVoidFuture()
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.seekTo(safePositionMs)
        }
        return Futures.immediateVoidFuture()
    }

    // Replaces the whole queue through the controller. An empty list clears the queue with an
    // explicit stop. A missing speaker or any invalid item aborts before dispatch and arms the
    // controller's failure play suppression.
    override fun handleSetMediaItems(
        mediaItems: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
    ): ListenableFuture<*> {
        if (isAdapterReleased) return Futures.immediateVoidFuture()
        if (mediaItems.isEmpty()) {
            adapterMediaItems = emptyList()
            intentController.onClearQueue(stopRemote = true)
            return Futures.immediateVoidFuture()
        }

        // Without a selected speaker nothing is sent. The owner hears about it through
        // onInvalidStreamRejected.
        val activeSpeaker = engine.state.value.speaker ?: run {
            intentController.armBoundedFailurePlaySuppression()
            onInvalidStreamRejected("Geen actieve Sonos speaker geselecteerd")
            return Futures.immediateVoidFuture()
        }
        // A null result means one item failed validation; that failure has already been reported
        // through onInvalidStreamRejected.
        val sonosItems = convertAndValidateMediaItems(mediaItems) ?: run {
            intentController.armBoundedFailurePlaySuppression()
            return Futures.immediateVoidFuture()
        }
        val currentState = engine.state.value
        // INDEX_UNSET keeps the engine's current index, clamped to the new list. Example: current
        // index 6 with 3 new items starts at 2.
        val safeStartIndex = when {
            startIndex == C.INDEX_UNSET -> currentState.currentIndex.coerceIn(0, sonosItems.lastIndex)
            else -> startIndex.coerceIn(0, sonosItems.lastIndex)
        }
        // An explicit position wins. Without one, an unset index keeps the speaker's confirmed
        // position, and an explicit index starts at 0.
        val safeStartPositionMs = when {
            startPositionMs != C.TIME_UNSET -> startPositionMs.coerceAtLeast(0L)
            startIndex == C.INDEX_UNSET -> currentState.confirmedPositionMs.coerceAtLeast(0L)
            else -> 0L
        }

        // The previous mirror is kept so it can be restored if the controller suppresses the
        // dispatch.
        val previousAdapterItems = adapterMediaItems
        adapterMediaItems = mediaItems.toList()

        // The operation fence lets the controller check, at any later point, that the adapter is
        // unreleased and that the caller's operationFence still holds.
        if (
            intentController.onSetMediaItems(
                speaker = activeSpeaker,
                items = sonosItems,
                startIndex = safeStartIndex,
                startPositionMs = safeStartPositionMs,
                operationFence = { !isAdapterReleased && operationFence() },
            ) is SonosRemotePlayIntentController.DispatchResult.Suppressed
        ) {
            adapterMediaItems = previousAdapterItems
        }
        return Futures.immediateVoidFuture()
    }

    // Inserts into the mirror at once, then sends the index, clamped to the larger of the mirror
    // and the engine queue, to the engine. Example: with 3 items in both, index 10 becomes 3,
    // which appends.
    override fun handleAddMediaItems(
        index: Int,
        mediaItems: List<MediaItem>,
    ): ListenableFuture<*> {
        if (isAdapterReleased || mediaItems.isEmpty()) return Futures.immediateVoidFuture()

        // Any invalid item rejects the whole batch, and neither the mirror nor the engine changes.
        val sonosItems = convertAndValidateMediaItems(mediaItems) ?: return Futures.immediateVoidFuture()
        val currentItemsSize = adapterMediaItems.size
        val safeInsertIndex = index.coerceIn(0, currentItemsSize)
        val engineInsertIndex = index.coerceIn(0, maxOf(currentItemsSize, engine.state.value.queue.size))

        val newList = adapterMediaItems.toMutableList()
        newList.addAll(safeInsertIndex, mediaItems)
        adapterMediaItems = newList

        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.addItems(engineInsertIndex, sonosItems)
        }
        return Futures.immediateVoidFuture()
    }

    // Moves [fromIndex, toIndex) to newIndex in the mirror. Example: [a,b,c,d] with from=1, to=3,
    // new=0 removes [b,c], leaving [a,d], and inserts at 0 to give [b,c,a,d]. newIndex is clamped
    // against the shortened list.
    override fun handleMoveMediaItems(
        fromIndex: Int,
        toIndex: Int,
        newIndex: Int,
    ): ListenableFuture<*> {
        if (isAdapterReleased || (adapterMediaItems.isEmpty() && engine.state.value.queue.isEmpty())) return Futures.immediateVoidFuture()

        val safeFromIndex: Int
        val safeToIndex: Int
        val safeNewIndex: Int

        val newList = adapterMediaItems.toMutableList()
        safeFromIndex = fromIndex.coerceIn(0, newList.size)
        safeToIndex = toIndex.coerceIn(safeFromIndex, newList.size)
        // An empty or inverted range leaves the mirror unchanged.
        if (safeFromIndex < safeToIndex) {
            val subList = newList.subList(safeFromIndex, safeToIndex).toList()
            newList.subList(safeFromIndex, safeToIndex).clear()

            safeNewIndex = newIndex.coerceIn(0, newList.size)
            newList.addAll(safeNewIndex, subList)
            adapterMediaItems = newList
        }

        // The engine receives the requested indices unchanged.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.moveItems(fromIndex, toIndex, newIndex)
        }
        return Futures.immediateVoidFuture()
    }

    // Clears [from, to) in the mirror and inserts the new items at from. When from equals to, this
    // is a pure insert. An empty mediaItems list converts to an empty list, not null, so it acts
    // as a removal.
    override fun handleReplaceMediaItems(
        fromIndex: Int,
        toIndex: Int,
        mediaItems: List<MediaItem>,
    ): ListenableFuture<*> {
        if (isAdapterReleased) return Futures.immediateVoidFuture()

        val sonosItems = convertAndValidateMediaItems(mediaItems) ?: return Futures.immediateVoidFuture()

        val newList = adapterMediaItems.toMutableList()
        val safeFromIndex = fromIndex.coerceIn(0, newList.size)
        val safeToIndex = toIndex.coerceIn(safeFromIndex, newList.size)
        val engineQueueSize = maxOf(newList.size, engine.state.value.queue.size)
        val engineFromIndex = fromIndex.coerceIn(0, engineQueueSize)
        val engineToIndex = toIndex.coerceIn(engineFromIndex, engineQueueSize)

        newList.subList(safeFromIndex, safeToIndex).clear()
        newList.addAll(safeFromIndex, mediaItems)
        adapterMediaItems = newList

        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.replaceItems(engineFromIndex, engineToIndex, sonosItems)
        }
        return Futures.immediateVoidFuture()
    }

    // An empty or inverted range leaves the mirror unchanged. The engine still receives the
    // clamped indices.
    override fun handleRemoveMediaItems(
        fromIndex: Int,
        toIndex: Int,
    ): ListenableFuture<*> {
        if (isAdapterReleased || (adapterMediaItems.isEmpty() && engine.state.value.queue.isEmpty())) return Futures.immediateVoidFuture()
        val engineQueueSize = maxOf(adapterMediaItems.size, engine.state.value.queue.size)

        val newList = adapterMediaItems.toMutableList()
        // Example: 5 items with fromIndex 3 and toIndex 9 clamp to [3,5) and remove the last two
        // items.
        val safeFromIndex = fromIndex.coerceIn(0, newList.size)
        val safeToIndex = toIndex.coerceIn(safeFromIndex, newList.size)
        if (safeFromIndex < safeToIndex) {
            newList.subList(safeFromIndex, safeToIndex).clear()
            adapterMediaItems = newList
        }

        val engineFromIndex = fromIndex.coerceIn(0, engineQueueSize)
        val engineToIndex = toIndex.coerceIn(engineFromIndex, engineQueueSize)
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.removeItems(engineFromIndex, engineToIndex)
        }
        return Futures.immediateVoidFuture()
    }

    // Clamps to the 0–100 scale before sending; the reported volume changes only when the engine
    // reports it.
    override fun handleSetDeviceVolume(
        deviceVolume: Int,
        flags: Int,
    ): ListenableFuture<*> {
        if (isAdapterReleased) return Futures.immediateVoidFuture()
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.setVolume(deviceVolume.coerceIn(0, 100))
        }
        return Futures.immediateVoidFuture()
    }

    // Steps from the engine's last reported volume. Example: 99 + 2 is clamped to 100.
    override fun handleIncreaseDeviceVolume(flags: Int): ListenableFuture<*> {
        if (isAdapterReleased) return Futures.immediateVoidFuture()

        val currentVolume = engine.state.value.volume
        val newVolume = (currentVolume + VOLUME_STEP).coerceIn(0, 100)

        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.setVolume(newVolume)
        }
        return Futures.immediateVoidFuture()
    }

    // Example: 1 − 2 is clamped to 0.
    override fun handleDecreaseDeviceVolume(flags: Int): ListenableFuture<*> {
        if (isAdapterReleased) return Futures.immediateVoidFuture()

        val currentVolume = engine.state.value.volume
        val newVolume = (currentVolume - VOLUME_STEP).coerceIn(0, 100)

        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.setVolume(newVolume)
        }
        return Futures.immediateVoidFuture()
    }

    // Only forwards the request; isDeviceMuted follows the engine's reported state.
    override fun handleSetDeviceMuted(
        muted: Boolean,
        flags: Int,
    ): ListenableFuture<*> {
        if (isAdapterReleased) return Futures.immediateVoidFuture()
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.setMute(muted)
        }
        return Futures.immediateVoidFuture()
    }

    /**
     * Converts public Media3 items to validated Sonos items and centrally enforces
     * HTTPS-only, non-local public URLs before any SOAP dispatch.
     */
    private fun convertAndValidateMediaItems(mediaItems: List<MediaItem>): List<SonosMediaItem>? {
        // map is inline, so each "return null" inside it exits the whole function. The first bad
        // item rejects the batch, and later items are never checked. The URL comes from the first
        // non-null of: the local configuration URI, the request metadata URI, then a non-blank
        // "audioUrl" extra.
        val converted = mediaItems.map { item ->
            val extras = item.mediaMetadata.extras

            // Step A: Strictly resolve URL in required cascade order.
            val resolvedUrl = item.localConfiguration?.uri?.toString()
                ?: item.requestMetadata.mediaUri?.toString()
                ?: extras?.getString("audioUrl")?.takeIf { it.isNotBlank() }

            // Step B: Reject local_only before SOAP.
            if (CastTransferPolicy.isLocalOnlyUri(resolvedUrl)) {
                // Local-only URIs are rejected before the endpoint policy runs, which gives them
                // their own user message.
                onInvalidStreamRejected("Lokale bestanden kunnen niet op Sonos worden afgespeeld")
                return null
            }

            // Step C: Enforce Sonos endpoint policy (HTTPS + public).
            val validatedUrl = try {
                // Returns the URL stored in the item and reports a policy violation by throwing.
                // The violation's own message is preferred over the fallback text.
                SonosEndpointPolicy.validatePublicStreamUrl(resolvedUrl)
            } catch (error: SonosEndpointPolicy.PolicyViolationException) {
                onInvalidStreamRejected(error.message ?: "Sonos vereist een publieke HTTPS stream-URL")
                return null
            }
            // A blank or missing albumId or songId extra falls back to the mediaId, so both ids
            // are always non-blank when mediaId is.
            val sonosAlbumId = extras?.getString("albumId")?.takeIf { it.isNotBlank() } ?: item.mediaId
            val sonosSongId = extras?.getString("songId")?.takeIf { it.isNotBlank() } ?: item.mediaId

            // Defaults apply for a missing or blank MIME type ("audio/mpeg") and a missing or
            // blank title. Artwork passes through the same sanitizer used for cast transfers, with
            // no fallback argument.
            SonosMediaItem(
                mediaId = item.mediaId,
                songId = sonosSongId,
                albumId = sonosAlbumId,
                streamUrl = validatedUrl,
                mimeType = item.localConfiguration?.mimeType?.takeIf { it.isNotBlank() } ?: "audio/mpeg",
                title = item.mediaMetadata.title?.toString()?.takeIf { it.isNotBlank() } ?: "Liveset",
                artist = item.mediaMetadata.artist?.toString(),
                albumTitle = item.mediaMetadata.albumTitle?.toString(),
                artworkUri = CastTransferPolicy.sanitizeCastArtworkUri(
                    item.mediaMetadata.artworkUri?.toString(),
                    null,
                ),
            )
        }
        return converted
    }

    /**
     * Merges non-blank fields from [identity] into [base] for any field
     * that is currently blank. Preserves artwork and all other existing fields.
     */
    private fun mergeIdentityMetadata(
        base: MediaMetadata,
        identity: SonosPublicMediaIdentity,
    ): MediaMetadata {
        // Only blank fields are filled; existing values, artwork and extras are kept. When the
        // base title is blank it is always replaced by the identity title, while artist and album
        // are taken only when the identity's value is non-blank.
        val missingTitle = base.title.isNullOrBlank()
        val missingArtist = base.artist.isNullOrBlank()
        val missingAlbum = base.albumTitle.isNullOrBlank()
        if (!missingTitle && !missingArtist && !missingAlbum) return base

        val builder = base.buildUpon()
        if (missingTitle) builder.setTitle(identity.title)
        if (missingArtist && !identity.artist.isNullOrBlank()) builder.setArtist(identity.artist)
        if (missingAlbum && !identity.albumTitle.isNullOrBlank()) builder.setAlbumTitle(identity.albumTitle)
        return builder.build()
    }

    /**
     * Builds a minimal Media3 [MediaItem] from a typed identity when the
     * original [MediaItem] is no longer available in [adapterMediaItems].
     * Carries scalar identifiers in extras for round-trip safety.
     */
    private fun fallbackMediaItemFromIdentity(
        identity: SonosPublicMediaIdentity,
    ): MediaItem {
        // Stores albumId and songId as the same extras keys that convertAndValidateMediaItems
        // reads, so the ids survive when the item is sent back.
        val extras = Bundle().apply {
            putString("albumId", identity.albumId)
            putString("songId", identity.songId)
        }
        // The item has no URI; it carries identity and display metadata only. A missing artist
        // gets a placeholder label and a missing album an empty title.
        return MediaItem.Builder()
            .setMediaId(identity.mediaId)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(identity.title)
                    .setArtist(identity.artist ?: "Onbekende Artiest")
                    .setAlbumTitle(identity.albumTitle ?: "")
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(extras)
                    .build(),
            )
            .build()
    }

    /**
     * Maps typed [SonosTransportError] variants to standard Media3 [PlaybackException] codes.
     */
    private fun mapTransportError(error: SonosTransportError?): PlaybackException? {
        // Returns null when there is no error, which getState treats as "no error" and which lets
        // the playback mapping proceed.
        if (error == null) return null
        // The when is exhaustive over the error type, so a new variant must be given a code here.
        // Network and timeout errors map to their specific Media3 codes, and the listed
        // protocol-level failures share ERROR_CODE_REMOTE_ERROR.
        val errorCode = when (error) {
            is SonosTransportError.PolicyViolation -> -3 // bad value
            is SonosTransportError.ConnectionSecurityBlocked -> -4 // permission denied
            is SonosTransportError.NetworkError -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            is SonosTransportError.TimeoutError -> PlaybackException.ERROR_CODE_TIMEOUT
            is SonosTransportError.SoapFaultError,
            is SonosTransportError.HttpStatusError,
            is SonosTransportError.ResponseTooLargeError,
            is SonosTransportError.XmlSecurityError,
            is SonosTransportError.ExternalTakeoverError -> PlaybackException.ERROR_CODE_REMOTE_ERROR
            is SonosTransportError.TlsPinningError -> -4 // permission denied
        }
        // The user message is passed through Sanitizer with 160 as its second argument; a blank
        // result is replaced by a generic Sonos error text.
        val safeMessage = Sanitizer.sanitize(error.userMessage, 160)
            .let { if (it.isBlank()) "Sonos afspeelfout" else it }
        // No cause is attached; only the message and the mapped code reach the player error.
        return PlaybackException(safeMessage, null, errorCode)
    }
}
