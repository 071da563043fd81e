/*
 * Mediates every remote play, pause, load, skip, stop and clear command for a Sonos host. Under
 * one lock it decides whether each command is launched, buffered, suppressed or dropped, and
 * reports that as a DispatchResult. Each controller load takes a fresh token, marks itself active
 * and runs through executeTrackedLoad, which replays any setPlayWhenReady buffered meanwhile and
 * then releases the slot only if its token still matches. Intents that arrive while the engine
 * itself is buffering are held instead by one generation-bound watcher coroutine. Failure handling
 * arms a token-stamped suppression window and a nested burst counter, and both block play until
 * cleared.
 */
package com.example.beatmonkey.crystal.sonos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Tracks remote play intent for a Sonos host: pending and intended playWhenReady, the
 * controller-owned in-flight load, intents buffered while a load or the engine is buffering,
 * and the failure-play suppression window. Remote commands are dispatched as jobs launched
 * UNDISPATCHED in [scope] and reported back as [DispatchResult]s.
 */
class SonosRemotePlayIntentController(
    private val coordinator: SonosTransferCoordinator,
    sonosEngine: SonosPlaybackEngine,
    private val scope: CoroutineScope,
    onYield: (Long) -> Unit,
) {
    private val engine: SonosPlaybackEngine = sonosEngine
    // Schedules clearing of the failure-play suppression for a token, outside the current frame.
    private val scheduleClearSuppression: (Long) -> Unit = onYield

    /** Result shape for remote-play commands. */
    sealed class DispatchResult {

        /** No work launched, e.g. nothing to do for the current engine state. */
        data class NoOp(val reason: String) : DispatchResult()

        /** Dispatch blocked by an active suppression. */
        data class Suppressed(val reason: String) : DispatchResult()

        /** Work launched; caller may await the job if it needs completion before proceeding. */
        data class Launched(val action: String, val job: Job) : DispatchResult()

        /**
         * Command value was buffered and will be applied later; [pendingJob] is the watcher
         * that applies it, when there is one.
         */
        data class Buffered(
            val playWhenReady: Boolean,
            val reason: String,
            val pendingJob: Job? = null,
        ) : DispatchResult()

        /** Launched job or buffered watcher job, or null for NoOp/Suppressed. */
        val jobOrNull: Job?
            get() = when (this) {
                is Launched -> job
                is Buffered -> pendingJob
                is NoOp, is Suppressed -> null
            }
    }

    /**
     * Single monitor for all mutable fields below. Every critical section is short and never
     * suspends, so engine transport calls and Job.cancel on detached watchers happen only after
     * the block exits.
     */
    private val stateLock = Any()

    // Play-intent state. Lock order: stateLock only (no blocking ops while held).
    private var _pendingRemotePlayWhenReadyIntent: Boolean? = null
    /**
     * Last play state the controller recorded or acted on; null means no opinion.
     * clearIntendedPauseIfSpeakerPlaying drops a false once the speaker is confirmed playing
     * outside any load or buffering.
     */
    private var _intendedPlayWhenReady: Boolean? = null

    // Track whether a controller-owned remote load (loadQueue / prepare / reload / skipToIndex)
    // is currently in-flight, and queue any setPlayWhenReady values seen while it runs so they
    // are not overwritten by the load's own transport effects.
    //
    // activeLoadToken identifies the load under a monotonic nextLoadToken allocator. Only the
    // token owner clears the active slot; a stale predecessor observes token != active and
    // leaves the successor's state untouched.
    private var nextLoadToken: Long = 0L
    /**
     * Non-null while a tracked load holds the slot, and always taken from ++nextLoadToken.
     * Example: load 1 is superseded by load 2; when load 1's finally block runs it sees 2, so it
     * leaves load 2's slot and buffer alone.
     */
    private var activeLoadToken: Long? = null
    /**
     * Intent the active load started with. shouldShieldIntendedPause and
     * capturePendingPlayWhenReadyBeforeAddAbort fall back to it when nothing was buffered during
     * the load. It is reset to false whenever the slot is cleared.
     */
    private var activeLoadInitialPlayWhenReady: Boolean = false
    /**
     * Only the latest setPlayWhenReady seen during a load is kept, so play followed by pause
     * leaves false. drainBufferedIntentAfterLoad takes and nulls it.
     */
    private var _bufferedPlayWhenReadyDuringLoad: Boolean? = null

    // Watcher for intents received while the engine itself is buffering. It only drains for
    // the engine generation it captured.
    private var nextExternalWatcherToken: Long = 0L
    /**
     * Token of the watcher that owns the external buffer. A watcher whose launch token no longer
     * matches neither drains nor clears shared state in its finally block.
     */
    private var activeExternalWatcherToken: Long? = null
    /**
     * Engine generation the external buffered intent belongs to; 0 when nothing is buffered, and
     * every clear path sets it back to 0.
     */
    private var bufferedExternalGeneration: Long = 0L
    private var bufferedExternalPlayWhenReady: Boolean? = null
    /**
     * Set only after the launching call confirms that its token still owns the slot.
     * clearExternalWatcherLocked hands it back to the caller for cancellation.
     */
    private var externalBufferingWatcherJob: Job? = null

    fun getPendingRemotePlayWhenReadyIntent(): Boolean? =
        synchronized(stateLock) { _pendingRemotePlayWhenReadyIntent }

    fun getIntendedPlayWhenReady(): Boolean? = synchronized(stateLock) { _intendedPlayWhenReady }

    /**
     * Returns the load buffer first and otherwise the external-buffering intent, so callers see
     * one buffered value whichever path holds it.
     */
    fun getBufferedPlayWhenReadyDuringLoad(): Boolean? =
        synchronized(stateLock) { _bufferedPlayWhenReadyDuringLoad ?: bufferedExternalPlayWhenReady }

    /**
     * True for a tracked controller load or for an engine reporting BUFFERING. The engine check
     * reads its state flow after stateLock has been released.
     */
    val hasInFlightLoad: Boolean
        get() = synchronized(stateLock) { activeLoadToken != null } ||
            engine.state.value.playbackState == SonosPlaybackEngine.EnginePlaybackState.BUFFERING

    /**
     * Reports whether an intended pause could be overridden: a pause pending behind an in-flight
     * add, an active load whose effective intent is pause, or a pause buffered or intended while
     * the engine buffers. Example: a load started with play and then a pause was buffered; the
     * buffered false wins over activeLoadInitialPlayWhenReady=true, so the result is true.
     */
    fun shouldShieldIntendedPause(): Boolean {
        // Coordinator and engine are sampled before stateLock is taken, which keeps foreign calls
        // out of the critical section.
        val hasInFlightAdd = coordinator.hasInFlightAddMediaItems()
        val engineBufferingPause = engine.state.value.playbackState == SonosPlaybackEngine.EnginePlaybackState.BUFFERING
        return synchronized(stateLock) {
            (hasInFlightAdd && _pendingRemotePlayWhenReadyIntent == false) ||
                (activeLoadToken != null && !(_bufferedPlayWhenReadyDuringLoad ?: activeLoadInitialPlayWhenReady)) ||
                ((bufferedExternalPlayWhenReady == false || _intendedPlayWhenReady == false) &&
                    engineBufferingPause)
        }
    }

    // Failure suppression state.
    private var _suppressRemotePlayResumeAfterFailure: Boolean = false
    /**
     * Incremented each time a window is armed and never reset, so a delayed clear that carries an
     * older value is ignored by clearFailurePlaySuppression.
     */
    private var _failureSuppressionToken: Long = 0L
    /**
     * Nesting depth of dispatchAddMediaItemsFailure calls now running. While it is above zero,
     * play commands are rejected and prepare is blocked.
     */
    private var _immediateFailurePlayBurstDepth: Int = 0

    fun isImmediateFailureBurstActive(): Boolean =
        synchronized(stateLock) { _immediateFailurePlayBurstDepth > 0 }

    val suppressRemotePlayResumeAfterFailure: Boolean
        get() = synchronized(stateLock) { _suppressRemotePlayResumeAfterFailure }

    /**
     * Exposes the current window token so that a scheduled clear can target only this window.
     */
    fun getFailureSuppressionToken(): Long = synchronized(stateLock) { _failureSuppressionToken }

    /**
     * True while a prepare must not reload the remote queue: during a failure burst, an
     * in-flight controller load, failure-play suppression, an in-flight add, uncertain remote
     * cleanup, or while the engine is buffering.
     */
    fun shouldSuppressPrepare(): Boolean = prepareSuppressionReason() != null

    /**
     * Controller-owned reasons are checked first under the lock, then outside reasons in a fixed
     * order, and the first match names the result. Example: a failure burst during engine
     * buffering reports immediate_failure_burst, not in_flight_engine_buffering.
     */
    private fun prepareSuppressionReason(): String? {
        val controllerReason = synchronized(stateLock) {
            when {
                _immediateFailurePlayBurstDepth > 0 -> "immediate_failure_burst"
                activeLoadToken != null -> "in_flight_controller_load"
                _suppressRemotePlayResumeAfterFailure -> "failure_play_suppression"
                else -> null
            }
        }
        if (controllerReason != null) return controllerReason
        // Coordinator and engine checks run after the lock is released.
        if (coordinator.hasInFlightAddMediaItems()) return "in_flight_add_media_items"
        if (engine.hasUncertainRemoteCleanup()) return "uncertain_remote_cleanup"
        if (engine.state.value.playbackState == SonosPlaybackEngine.EnginePlaybackState.BUFFERING) {
            return "in_flight_engine_buffering"
        }
        return null
    }

    /**
     * Captures the play intent of an in-flight load or engine buffering window into the
     * pending slot (if it is empty) before an add is aborted, and returns it.
     */
    fun capturePendingPlayWhenReadyBeforeAddAbort(): Boolean? {
        val engineState = engine.state.value
        return synchronized(stateLock) {
            // Priority is the active load's buffered or initial intent, then the external buffered
            // intent, then the engine's own intent while BUFFERING. Example: a load started with
            // play plus a buffered pause yields false.
            val captured = when {
                activeLoadToken != null ->
                    _bufferedPlayWhenReadyDuringLoad ?: activeLoadInitialPlayWhenReady
                bufferedExternalPlayWhenReady != null -> bufferedExternalPlayWhenReady
                engineState.playbackState == SonosPlaybackEngine.EnginePlaybackState.BUFFERING ->
                    engineState.playWhenReadyIntent
                else -> null
            }
            // An existing pending intent is never overwritten, but the captured value is still
            // returned.
            if (_pendingRemotePlayWhenReadyIntent == null && captured != null) {
                _pendingRemotePlayWhenReadyIntent = captured
            }
            captured
        }
    }

    /**
     * Clears the failure-play suppression once the last in-flight Sonos add succeeds, so it
     * does not stay armed after an earlier failure.
     */
    fun onAddMediaItemsSucceeded(isSonosScope: Boolean) {
        // Suppression is disarmed only when at most one add is counted in flight. With two adds
        // outstanding, the first success leaves the suppression armed.
        if (isSonosScope && coordinator.inFlightAddMediaItems <= 1) {
            synchronized(stateLock) {
                _suppressRemotePlayResumeAfterFailure = false
            }
        }
    }

    /**
     * For the last in-flight Sonos add that failed: cancels the external buffering watcher,
     * clears pending intents and arms the failure-play suppression. Returns the suppression
     * token to schedule clearing, or null when nothing was armed.
     */
    fun onAddMediaItemsFailureBeforeFinish(isSonosScope: Boolean): Long? {
        // Returns null for a non-Sonos scope or when other adds remain, and leaves every intent
        // untouched in that case.
        if (!isSonosScope || coordinator.inFlightAddMediaItems > 1) return null
        val suppressionToken: Long
        val pendingLoadJob: Job?
        synchronized(stateLock) {
            _pendingRemotePlayWhenReadyIntent = null
            _intendedPlayWhenReady = null
            _bufferedPlayWhenReadyDuringLoad = null
            pendingLoadJob = clearExternalWatcherLocked()
            suppressionToken = markFailurePlaySuppressionLocked()
        }
        // The detached watcher is cancelled only after the lock is released.
        pendingLoadJob?.cancel()
        return suppressionToken
    }

    /**
     * Runs [dispatchFailure] inside an immediate-failure burst window in which play commands
     * are suppressed, then schedules the release of [suppressionToken].
     */
    fun dispatchAddMediaItemsFailure(
        isSonosScope: Boolean,
        suppressionToken: Long?,
        dispatchFailure: () -> Unit,
    ) {
        // Non-Sonos failures dispatch without a burst window and without scheduling a clear.
        if (!isSonosScope) {
            dispatchFailure()
            return
        }
        synchronized(stateLock) {
            // A depth counter instead of a flag lets failure dispatches nest or overlap. Play
            // stays rejected until the outermost one finishes.
            _immediateFailurePlayBurstDepth += 1
        }
        try {
            dispatchFailure()
        } finally {
            synchronized(stateLock) {
                // The decrement is guarded so the depth never drops below zero.
                if (_immediateFailurePlayBurstDepth > 0) {
                    _immediateFailurePlayBurstDepth -= 1
                }
            }
        }
        // Reached only when dispatchFailure returns normally; if it throws, the finally block
        // still closes the burst but no clear is scheduled.
        if (suppressionToken != null) {
            scheduleClearSuppression(suppressionToken)
        }
    }

    /**
     * Arms a failure-play suppression window and schedules its release. The returned token
     * lets delayed clear tasks ignore newer suppression windows.
     */
    fun armBoundedFailurePlaySuppression(): Long {
        var pendingLoadJob: Job? = null
        // Same reset as onAddMediaItemsFailureBeforeFinish, but it runs without an add-count
        // condition, and the clear is scheduled here rather than by the caller.
        val token = synchronized(stateLock) {
            _pendingRemotePlayWhenReadyIntent = null
            _intendedPlayWhenReady = null
            _bufferedPlayWhenReadyDuringLoad = null
            pendingLoadJob = clearExternalWatcherLocked()
            markFailurePlaySuppressionLocked()
        }
        pendingLoadJob?.cancel()
        scheduleClearSuppression(token)
        return token
    }

    /**
     * Clear the bounded failure-play suppression. When called from a delayed clear task,
     * only clears if the token matches the active token — this prevents a stale clear from
     * an earlier failure window from flipping off a newer one. Pass null to force-clear.
     */
    fun clearFailurePlaySuppression(expectedToken: Long? = null): Boolean {
        return synchronized(stateLock) {
            // Example: window 3 is armed, then window 4. A delayed clear carrying 3 returns false
            // and leaves window 4 armed, while 4 or null clears it and returns true.
            if (expectedToken != null && expectedToken != _failureSuppressionToken) {
                false
            } else {
                _suppressRemotePlayResumeAfterFailure = false
                true
            }
        }
    }

    /**
     * Clears intents, the active load and buffered intents, optionally keeping the pending
     * intent.
     */
    fun resetIntents(preservePendingIntent: Boolean = false) {
        // Unlike onClearOrStop, leaves nextLoadToken and failure suppression untouched. A running
        // load then finds activeLoadToken null, so its drain loop stops and its finally block
        // skips clearing.
        val staleWatcher = synchronized(stateLock) {
            if (!preservePendingIntent) {
                _pendingRemotePlayWhenReadyIntent = null
            }
            _intendedPlayWhenReady = null
            activeLoadToken = null
            activeLoadInitialPlayWhenReady = false
            _bufferedPlayWhenReadyDuringLoad = null
            clearExternalWatcherLocked()
        }
        staleWatcher?.cancel()
    }

    /**
     * Consumes the pending intent. Fallback order is pending, then load-buffered, then externally
     * buffered, then the engine's intent OR confirmed playing. Example: with no stored values, an
     * engine not intending play but confirmed playing resolves to true. Buffered values are read
     * but left in place.
     */
    fun resolveIntendedPlayWhenReadyForQueueLoad(
        engineState: SonosPlaybackEngine.SonosEngineState = engine.state.value,
    ): Boolean {
        return synchronized(stateLock) {
            val resolved = _pendingRemotePlayWhenReadyIntent
                ?: _bufferedPlayWhenReadyDuringLoad
                ?: bufferedExternalPlayWhenReady
                ?: (engineState.playWhenReadyIntent || engineState.confirmedIsPlaying)
            _pendingRemotePlayWhenReadyIntent = null
            resolved
        }
    }

    /**
     * Loads a new queue on the speaker. The play intent is resolved and the load registered
     * under stateLock before the load is launched; an empty list clears the queue.
     */
    fun onSetMediaItems(
        speaker: SonosDiscoveredSpeaker,
        items: List<SonosMediaItem>,
        startIndex: Int,
        startPositionMs: Long,
        operationFence: () -> Boolean = { true },
    ): DispatchResult {
        // An empty list routes to onClearQueue with stop, which also resets all intent and load
        // tracking.
        if (items.isEmpty()) {
            return onClearQueue(stopRemote = true)
        }
        // While remote cleanup is uncertain the load is refused and intent is forced to paused, so
        // no later drain or watcher can start playback from old intent.
        if (engine.hasUncertainRemoteCleanup()) {
            val staleWatcher = synchronized(stateLock) {
                _pendingRemotePlayWhenReadyIntent = null
                _intendedPlayWhenReady = false
                _bufferedPlayWhenReadyDuringLoad = null
                clearExternalWatcherLocked()
            }
            staleWatcher?.cancel()
            return DispatchResult.Suppressed("uncertain_remote_cleanup")
        }
        val currentEngine = engine.state.value
        // items is non-empty here, so lastIndex is at least 0 and the range is valid. Example:
        // startIndex 7 with 3 items becomes 2, and -1 becomes 0.
        val clampedIndex = startIndex.coerceIn(0, items.lastIndex)
        val safePositionMs = startPositionMs.coerceAtLeast(0L)
        var staleWatcher: Job? = null
        // Intent resolution and claiming the load slot share one critical section. A
        // setPlayWhenReady that arrives right after therefore lands in the load buffer instead of
        // the pending slot that was just consumed.
        val (loadToken, intendedPlayWhenReady) = synchronized(stateLock) {
            // Starting a new queue load disarms any failure-play suppression.
            _suppressRemotePlayResumeAfterFailure = false
            val effectiveIntent = _pendingRemotePlayWhenReadyIntent
                ?: _bufferedPlayWhenReadyDuringLoad
                ?: bufferedExternalPlayWhenReady
                ?: (currentEngine.playWhenReadyIntent || currentEngine.confirmedIsPlaying)
            _pendingRemotePlayWhenReadyIntent = null
            _bufferedPlayWhenReadyDuringLoad = null
            staleWatcher = clearExternalWatcherLocked()
            _intendedPlayWhenReady = effectiveIntent
            // Pre-increment gives each load a token larger than any before it. Example:
            // nextLoadToken 4 yields token 5.
            activeLoadToken = ++nextLoadToken
            activeLoadInitialPlayWhenReady = effectiveIntent
            activeLoadToken!! to effectiveIntent
        }
        staleWatcher?.cancel()
        // UNDISPATCHED runs the coroutine on the calling thread up to its first suspension, so the
        // load has started before the Launched result is returned.
        val pendingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            executeTrackedLoad(
                loadToken = loadToken,
                initialPlayWhenReady = intendedPlayWhenReady,
            ) {
                engine.loadQueue(
                    speaker,
                    items,
                    clampedIndex,
                    safePositionMs,
                    intendedPlayWhenReady,
                    operationFence,
                )
            }
        }
        return DispatchResult.Launched("loadQueue", pendingJob)
    }

    /**
     * Reloads the current queue index from the engine snapshot when a safe reload is
     * possible.
     */
    fun onPrepare(): DispatchResult {
        // Any suppression reason is passed back unchanged as the Suppressed reason.
        val prepareSuppressionReason = prepareSuppressionReason()
        if (prepareSuppressionReason != null) {
            return DispatchResult.Suppressed(prepareSuppressionReason)
        }
        val currentEngine = engine.state.value
        // Reload happens only from a connected IDLE or ENDED state that has a queue. Any other
        // state is treated as already prepared or unavailable.
        if (!canSafelyReloadForState(currentEngine)) {
            return DispatchResult.NoOp("already_prepared_or_unavailable")
        }
        // canSafelyReloadForState guarantees a non-empty queue, so the clamp range is valid.
        val targetIndex = currentEngine.currentIndex.coerceIn(0, currentEngine.queue.lastIndex)
        // A finished queue restarts at position 0. Otherwise the last confirmed position, floored
        // at 0, is reused.
        val safePositionMs = if (currentEngine.playbackState == SonosPlaybackEngine.EnginePlaybackState.ENDED) {
            0L
        } else {
            currentEngine.confirmedPositionMs.coerceAtLeast(0L)
        }
        var loadToken: Long
        var prepareWantsPlaying: Boolean
        var effectiveAutoPlay: Boolean
        var staleWatcher: Job?
        synchronized(stateLock) {
            // prepareWantsPlaying is what skipToIndex is asked to do, while effectiveAutoPlay ORs
            // in the engine's own intent for tracking. Example: pending false with engine intent
            // true gives prepareWantsPlaying false but effectiveAutoPlay true.
            prepareWantsPlaying = _pendingRemotePlayWhenReadyIntent ?: currentEngine.playWhenReadyIntent
            effectiveAutoPlay = prepareWantsPlaying || currentEngine.playWhenReadyIntent
            _pendingRemotePlayWhenReadyIntent = null
            _bufferedPlayWhenReadyDuringLoad = null
            staleWatcher = clearExternalWatcherLocked()
            _intendedPlayWhenReady = effectiveAutoPlay
            activeLoadToken = ++nextLoadToken
            activeLoadInitialPlayWhenReady = effectiveAutoPlay
            loadToken = activeLoadToken!!
        }
        staleWatcher?.cancel()
        // The action name carries the lowercased engine state, e.g. prepare_reload_ended.
        val action = "prepare_reload_${currentEngine.playbackState.name.lowercase()}"
        val pendingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            executeTrackedLoad(
                loadToken = loadToken,
                initialPlayWhenReady = effectiveAutoPlay,
            ) {
                engine.skipToIndex(targetIndex, prepareWantsPlaying, safePositionMs)
            }
        }
        return DispatchResult.Launched(action, pendingJob)
    }

    /** setPlayWhenReady play/pause path. */
    fun onSetPlayWhenReady(playWhenReady: Boolean): DispatchResult {
        // The add state is sampled before the lock is taken.
        val hasAdd = coordinator.hasInFlightAddMediaItems()
        val immediateFailureBurstActive = synchronized(stateLock) { _immediateFailurePlayBurstDepth > 0 }
        // During a burst, play is always rejected, and pause is rejected only while an add is in
        // flight. A pause with no add in flight proceeds.
        if (immediateFailureBurstActive && (hasAdd || playWhenReady)) {
            return DispatchResult.Suppressed("immediate_failure_burst")
        }
        // While an add runs, the value becomes the pending intent for a later queue load or
        // prepare to consume, so the Buffered result carries no job.
        if (hasAdd) {
            synchronized(stateLock) {
                _pendingRemotePlayWhenReadyIntent = playWhenReady
                _intendedPlayWhenReady = playWhenReady
            }
            return DispatchResult.Buffered(playWhenReady, "in_flight_add_media_items")
        }
        // Under one lock: during a tracked load, play under failure suppression is rejected and
        // any other value replaces the load buffer. With no load, play under suppression is
        // rejected. Null means neither case applied and dispatch continues.
        val controllerHoldBuffered = synchronized(stateLock) {
            if (activeLoadToken != null) {
                if (playWhenReady && _suppressRemotePlayResumeAfterFailure) {
                    _intendedPlayWhenReady = null
                    return@synchronized DispatchResult.Suppressed("failure_play_suppression")
                }
                // A load is in flight: buffer the intent; the load drains it once it settles.
                _bufferedPlayWhenReadyDuringLoad = playWhenReady
                _intendedPlayWhenReady = playWhenReady
                return@synchronized DispatchResult.Buffered(playWhenReady, "in_flight_controller_load")
            }
            if (playWhenReady && _suppressRemotePlayResumeAfterFailure) {
                _intendedPlayWhenReady = null
                return@synchronized DispatchResult.Suppressed("failure_play_suppression")
            }
            null
        }
        controllerHoldBuffered?.let { return it }
        // Uncertain cleanup blocks only play; a pause falls through to the paths below.
        if (playWhenReady && engine.hasUncertainRemoteCleanup()) {
            synchronized(stateLock) {
                _intendedPlayWhenReady = false
            }
            return DispatchResult.Suppressed("uncertain_remote_cleanup")
        }
        val currentEngine = engine.state.value
        // Buffering counts only with a speaker attached. The intent then waits on a watcher bound
        // to the current generation.
        val engineBuffering = currentEngine.playbackState == SonosPlaybackEngine.EnginePlaybackState.BUFFERING &&
            currentEngine.speaker != null
        if (engineBuffering) {
            val pendingJob = bufferForExternalEngineBuffering(
                expectedGeneration = currentEngine.generation,
                playWhenReady = playWhenReady,
            )
            return DispatchResult.Buffered(playWhenReady, "in_flight_engine_buffering", pendingJob)
        }
        // Play on a connected IDLE or ENDED queue is issued as a reload through skipToIndex
        // instead of a plain play, and it is tracked as a load that starts with play.
        if (playWhenReady && canSafelyReloadForState(currentEngine)) {
            val targetIndex = currentEngine.currentIndex.coerceIn(0, currentEngine.queue.lastIndex)
            val safePositionMs = if (currentEngine.playbackState == SonosPlaybackEngine.EnginePlaybackState.ENDED) {
                0L
            } else {
                currentEngine.confirmedPositionMs.coerceAtLeast(0L)
            }
            var staleWatcher: Job? = null
            val loadToken = synchronized(stateLock) {
                _pendingRemotePlayWhenReadyIntent = null
                _bufferedPlayWhenReadyDuringLoad = null
                staleWatcher = clearExternalWatcherLocked()
                _intendedPlayWhenReady = true
                activeLoadToken = ++nextLoadToken
                activeLoadInitialPlayWhenReady = true
                activeLoadToken!!
            }
            staleWatcher?.cancel()
            val pendingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                executeTrackedLoad(loadToken = loadToken, initialPlayWhenReady = true) {
                    engine.skipToIndex(targetIndex, true, safePositionMs)
                }
            }
            return DispatchResult.Launched("reload_${currentEngine.playbackState.name.lowercase()}", pendingJob)
        }
        if (!playWhenReady) {
            // Detach watcher that might drain a stale playWhenReady=true after this pause.
            val staleWatcher = synchronized(stateLock) {
                _intendedPlayWhenReady = false
                clearExternalWatcherLocked()
            }
            staleWatcher?.cancel()
            // A pause command is sent only with a speaker, a non-empty queue and a state other
            // than ENDED, and then only if the engine is not IDLE or is playing or intends to.
            // Example: IDLE, not playing and no intent gives NoOp already_not_playing.
            val shouldIssueEnginePause = currentEngine.speaker != null &&
                currentEngine.queue.isNotEmpty() &&
                currentEngine.playbackState != SonosPlaybackEngine.EnginePlaybackState.ENDED &&
                (currentEngine.playbackState != SonosPlaybackEngine.EnginePlaybackState.IDLE ||
                    currentEngine.confirmedIsPlaying ||
                    currentEngine.playWhenReadyIntent)
            if (!shouldIssueEnginePause) {
                return DispatchResult.NoOp("already_not_playing")
            }
            val pendingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                engine.pause()
            }
            return DispatchResult.Launched("pause", pendingJob)
        }
        // Play on an engine that is not ready is rejected, and the intent is recorded as paused.
        if (!engine.isReadyForPlayback()) {
            synchronized(stateLock) {
                _intendedPlayWhenReady = false
            }
            return DispatchResult.Suppressed("engine_not_ready_for_play")
        }
        // Record the play intent before the play command is launched.
        synchronized(stateLock) { _intendedPlayWhenReady = true }
        val pendingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.play()
        }
        return DispatchResult.Launched("play", pendingJob)
    }

    /**
     * Skips to a queue index after registering the active-load token and intent.
     */
    fun onSkipToIndex(
        index: Int,
        autoPlay: Boolean? = null,
        startPositionMs: Long = 0L,
    ): DispatchResult {
        // Unlike onSetPlayWhenReady, a skip is refused outright during a burst, an in-flight add
        // or uncertain cleanup; nothing is buffered.
        if (isImmediateFailureBurstActive()) {
            return DispatchResult.Suppressed("immediate_failure_burst")
        }
        if (coordinator.hasInFlightAddMediaItems()) {
            return DispatchResult.Suppressed("in_flight_add_media_items")
        }
        if (engine.hasUncertainRemoteCleanup()) {
            return DispatchResult.Suppressed("uncertain_remote_cleanup")
        }
        val currentEngine = engine.state.value
        if (currentEngine.speaker == null || currentEngine.queue.isEmpty()) {
            return DispatchResult.NoOp("empty_queue_or_no_speaker")
        }
        val clampedIndex = index.coerceIn(0, currentEngine.queue.lastIndex)
        val safePositionMs = startPositionMs.coerceAtLeast(0L)
        var staleWatcher: Job? = null
        val (loadToken, requestedAutoPlay, resolvedAutoPlay) = synchronized(stateLock) {
            // requested is what the engine skip is told, and the resolved value ORs in the
            // engine's intent for tracking. Example: autoPlay=false while the engine intends play
            // gives requested false and resolved true, so a pause buffered later still sends a
            // pause in the drain.
            val requested = autoPlay ?: (currentEngine.playWhenReadyIntent || currentEngine.confirmedIsPlaying)
            val effectiveAutoPlay = requested || currentEngine.playWhenReadyIntent
            _pendingRemotePlayWhenReadyIntent = null
            _bufferedPlayWhenReadyDuringLoad = null
            staleWatcher = clearExternalWatcherLocked()
            _intendedPlayWhenReady = effectiveAutoPlay
            activeLoadToken = ++nextLoadToken
            activeLoadInitialPlayWhenReady = effectiveAutoPlay
            Triple(activeLoadToken!!, requested, effectiveAutoPlay)
        }
        staleWatcher?.cancel()
        val pendingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            executeTrackedLoad(loadToken = loadToken, initialPlayWhenReady = resolvedAutoPlay) {
                engine.skipToIndex(clampedIndex, requestedAutoPlay, safePositionMs)
            }
        }
        return DispatchResult.Launched("skipToIndex", pendingJob)
    }

    /** Clears intent state and stops the remote engine. */
    fun onStop(): DispatchResult {
        // The intent reset runs before stop is launched, so any running load has lost its slot
        // before the engine is stopped.
        onClearOrStop()
        val pendingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.stop()
        }
        return DispatchResult.Launched("stop", pendingJob)
    }

    /** Clears intent state and the engine queue, optionally stopping the speaker. */
    fun onClearQueue(
        stopRemote: Boolean = true,
    ): DispatchResult {
        onClearOrStop()
        val pendingJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            engine.clearQueue(stopRemote)
        }
        return DispatchResult.Launched("clearQueue", pendingJob)
    }

    /**
     * Records a committed play intent: clears the pending intent and the failure-play
     * suppression and detaches the external buffering watcher.
     */
    fun onCommitted(playWhenReady: Boolean) {
        // A committed value overrides pending and external buffered intent and ends failure
        // suppression. The active load and its buffer are left alone.
        val staleWatcher = synchronized(stateLock) {
            _pendingRemotePlayWhenReadyIntent = null
            _intendedPlayWhenReady = playWhenReady
            _suppressRemotePlayResumeAfterFailure = false
            clearExternalWatcherLocked()
        }
        staleWatcher?.cancel()
    }

    /**
     * Clears all remote-play intent, suppression and active-load tracking. Any in-flight load
     * observes its token as no longer current and leaves state alone.
     */
    fun onClearOrStop() {
        // Goes further than resetIntents: it also disarms failure suppression and advances
        // nextLoadToken.
        val staleWatcher = synchronized(stateLock) {
            _suppressRemotePlayResumeAfterFailure = false
            _pendingRemotePlayWhenReadyIntent = null
            _intendedPlayWhenReady = null
            // Bump nextLoadToken so any stale load that captured the previous token
            // sees activeLoadToken != loadToken and skips its clear.
            nextLoadToken += 1
            activeLoadToken = null
            activeLoadInitialPlayWhenReady = false
            _bufferedPlayWhenReadyDuringLoad = null
            clearExternalWatcherLocked()
        }
        staleWatcher?.cancel()
    }

    /**
     * Drops an intended pause once the speaker is confirmed playing, unless a controller load
     * is in flight or the engine is buffering.
     */
    fun clearIntendedPauseIfSpeakerPlaying(isConfirmedPlaying: Boolean) {
        // Engine state is read before the lock. An intended pause is dropped only when no tracked
        // load or engine buffering could still replay it.
        val engineBuffering = engine.state.value.playbackState == SonosPlaybackEngine.EnginePlaybackState.BUFFERING
        synchronized(stateLock) {
            if (activeLoadToken == null &&
                _intendedPlayWhenReady == false &&
                isConfirmedPlaying &&
                !engineBuffering
            ) {
                _intendedPlayWhenReady = null
            }
        }
    }

    /** Reload guard for prepare and play. */
    private fun canSafelyReloadForState(
        currentEngine: SonosPlaybackEngine.SonosEngineState,
    ): Boolean {
        // Reload needs settled cleanup, a speaker with a queue and a CONNECTED link. ENDED
        // requires no error, IDLE accepts no error or a PolicyViolation, and any other state such
        // as READY or BUFFERING returns false.
        if (engine.hasUncertainRemoteCleanup()) return false
        if (currentEngine.speaker == null || currentEngine.queue.isEmpty()) return false
        if (currentEngine.connectionStatus != SonosPlaybackEngine.ConnectionStatus.CONNECTED) return false
        return when (currentEngine.playbackState) {
            SonosPlaybackEngine.EnginePlaybackState.ENDED -> currentEngine.lastError == null
            SonosPlaybackEngine.EnginePlaybackState.IDLE -> {
                currentEngine.lastError == null ||
                    currentEngine.lastError is SonosTransportError.PolicyViolation
            }
            else -> false
        }
    }

    /**
     * Drains buffered intent only when the load succeeds. The finally block releases the slot on
     * failure or cancellation as well, so a throwing load never leaves its own token active.
     */
    private suspend fun executeTrackedLoad(
        loadToken: Long,
        initialPlayWhenReady: Boolean,
        runLoad: suspend () -> Result<Unit>,
    ) {
        try {
            runLoad().onSuccess {
                // Replay any intent buffered while the load ran, against the generation the
                // load produced.
                val generation = engine.state.value.generation
                drainBufferedIntentAfterLoad(loadToken, generation, initialPlayWhenReady)
            }
        } finally {
            clearActiveLoadIfCurrent(loadToken)
        }
    }

    /**
     * After a load, the engine lands in some steady state. If a setPlayWhenReady was buffered
     * during the load, replay it now against that state. Token ownership prevents a
     * superseded load from driving playback.
     */
    private suspend fun drainBufferedIntentAfterLoad(
        loadToken: Long,
        expectedGeneration: Long,
        initialPlayWhenReady: Boolean,
    ) {
        // Tracks what the speaker was last driven to, so a buffered pause is sent only when play
        // was intended at load time, applied in an earlier pass, or observed on the engine.
        var effectiveIntentAtLoad = initialPlayWhenReady
        // Loops because another setPlayWhenReady can be buffered while play or pause is awaited.
        // Each pass takes and clears only the latest value.
        while (true) {
            // Token-owned critical section. The suspend transport call below deliberately happens
            // outside synchronized(stateLock).
            val pending = synchronized(stateLock) {
                // This return leaves the whole function, so a superseded load never reads or
                // clears its successor's buffer.
                if (activeLoadToken != loadToken) return
                val value = _bufferedPlayWhenReadyDuringLoad
                _bufferedPlayWhenReadyDuringLoad = null
                value
            } ?: return
            // This snapshot serves the whole pass, and it must match the generation recorded right
            // after the load succeeded.
            val coherentState = engine.state.value
            if (coherentState.generation != expectedGeneration ||
                coherentState.speaker == null ||
                coherentState.queue.isEmpty() ||
                coherentState.connectionStatus != SonosPlaybackEngine.ConnectionStatus.CONNECTED ||
                coherentState.playbackState != SonosPlaybackEngine.EnginePlaybackState.READY
            ) {
                // The engine moved on or is not READY: drop the buffered intent.
                return
            }
            if (pending) {
                // Ownership and failure suppression are checked again immediately before play is
                // sent.
                val suppressed = synchronized(stateLock) {
                    activeLoadToken != loadToken ||
                        _immediateFailurePlayBurstDepth > 0 ||
                        _suppressRemotePlayResumeAfterFailure
                }
                if (suppressed ||
                    coordinator.hasInFlightAddMediaItems() ||
                    engine.hasUncertainRemoteCleanup()
                ) return
                // Play is skipped when the speaker is already confirmed playing. A failed play
                // ends the drain, and the finally block in executeTrackedLoad releases the slot.
                if (!coherentState.confirmedIsPlaying &&
                    engine.play().isFailure
                ) return
                effectiveIntentAtLoad = true
            } else {
                val stillArmed = synchronized(stateLock) { activeLoadToken == loadToken }
                if (!stillArmed) return
                if (effectiveIntentAtLoad ||
                    coherentState.confirmedIsPlaying ||
                    coherentState.playWhenReadyIntent
                ) {
                    // A failed pause stops draining any further buffered value.
                    if (engine.pause().isFailure) return
                }
                effectiveIntentAtLoad = false
            }
        }
    }

    /**
     * Buffered play-intent path while the engine is BUFFERING. Watches engine state and only
     * drains when the engine settles into READY for the same generation we captured; otherwise
     * the intent is dropped. Returns the watcher job.
     */
    private fun bufferForExternalEngineBuffering(
        expectedGeneration: Long,
        playWhenReady: Boolean,
    ): Job {
        // Stays 0 when an existing watcher is reused; only a newly launched watcher reads it.
        var launchedToken = 0L
        var staleWatcher: Job? = null
        val reusableWatcher = synchronized(stateLock) {
            _intendedPlayWhenReady = playWhenReady
            bufferedExternalPlayWhenReady = playWhenReady
            val existingJob = externalBufferingWatcherJob
            // Reuse the existing watcher when it is already bound to this generation and is
            // still active; it picks up the updated intent.
            if (bufferedExternalGeneration == expectedGeneration &&
                existingJob != null && existingJob.isActive
            ) {
                return@synchronized existingJob
            }
            // Otherwise the old watcher is detached and a new token is bound to this generation.
            // Example: a watcher with token 2 on generation 9 is replaced when buffering is
            // reported for generation 10.
            staleWatcher = clearExternalWatcherLocked()
            activeExternalWatcherToken = ++nextExternalWatcherToken
            bufferedExternalGeneration = expectedGeneration
            bufferedExternalPlayWhenReady = playWhenReady
            launchedToken = activeExternalWatcherToken!!
            null
        }
        staleWatcher?.cancel()
        if (reusableWatcher != null) return reusableWatcher

        // Waits for this generation to leave BUFFERING. If the engine never reports that
        // generation settled, the watcher keeps waiting until a later clear cancels it.
        val launchedWatcher = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val settled = engine.state.first { settled ->
                    settled.generation == expectedGeneration &&
                        settled.playbackState != SonosPlaybackEngine.EnginePlaybackState.BUFFERING
                }
                // Ownership and generation are rechecked because a pause, load or clear may have
                // detached this watcher while it waited. The buffer is consumed and reset, so it
                // drains at most once.
                val pending = synchronized(stateLock) {
                    if (activeExternalWatcherToken != launchedToken ||
                        bufferedExternalGeneration != expectedGeneration
                    ) {
                        return@synchronized null
                    }
                    val value = bufferedExternalPlayWhenReady
                    bufferedExternalPlayWhenReady = null
                    bufferedExternalGeneration = 0L
                    value
                } ?: return@launch
                // Same staleness check as drainBufferedIntentAfterLoad — verify
                // generation + coherence + READY before firing transport.
                val stale = settled.generation != expectedGeneration ||
                    settled.speaker == null ||
                    settled.queue.isEmpty() ||
                    settled.connectionStatus != SonosPlaybackEngine.ConnectionStatus.CONNECTED ||
                    settled.playbackState != SonosPlaybackEngine.EnginePlaybackState.READY
                if (stale) return@launch
                // A pending play fires only without suppression, in-flight add or uncertain
                // cleanup. A pending pause fires only if the speaker is playing or intends to.
                if (pending) {
                    val playSuppressed = synchronized(stateLock) {
                        _immediateFailurePlayBurstDepth > 0 || _suppressRemotePlayResumeAfterFailure
                    }
                    if (!playSuppressed && !coordinator.hasInFlightAddMediaItems() && !engine.hasUncertainRemoteCleanup()) {
                        if (!settled.confirmedIsPlaying) engine.play()
                    }
                } else if (settled.confirmedIsPlaying || settled.playWhenReadyIntent) {
                    engine.pause()
                }
            } finally {
                // Only the owning watcher clears the shared fields, so a replaced watcher that
                // finishes late cannot wipe its successor's state.
                synchronized(stateLock) {
                    if (activeExternalWatcherToken == launchedToken) {
                        activeExternalWatcherToken = null
                        bufferedExternalGeneration = 0L
                        bufferedExternalPlayWhenReady = null
                        externalBufferingWatcherJob = null
                    }
                }
            }
        }
        // UNDISPATCHED may have run the body before this point. For example, if the engine had
        // already settled, the watcher can finish and release its token, so ownership is checked
        // here and a job without ownership is cancelled rather than stored.
        val startedWithoutOwnership = synchronized(stateLock) {
            if (activeExternalWatcherToken != launchedToken) {
                true
            } else {
                externalBufferingWatcherJob = launchedWatcher
                false
            }
        }
        if (startedWithoutOwnership) launchedWatcher.cancel()
        return launchedWatcher
    }

    /**
     * Called from the finally block in executeTrackedLoad. The token comparison keeps a superseded
     * load from clearing a newer load's slot or buffer.
     */
    private fun clearActiveLoadIfCurrent(loadToken: Long) {
        synchronized(stateLock) {
            if (activeLoadToken != loadToken) return
            activeLoadToken = null
            activeLoadInitialPlayWhenReady = false
            _bufferedPlayWhenReadyDuringLoad = null
        }
    }

    /**
     * Caller must hold stateLock.
     */
    private fun markFailurePlaySuppressionLocked(): Long {
        // Each suppression window gets a new token; token-based clears only clear the
        // newest window.
        _failureSuppressionToken += 1
        _suppressRemotePlayResumeAfterFailure = true
        return _failureSuppressionToken
    }

    /** Caller must hold stateLock. Returns the detached watcher job for the caller to cancel. */
    private fun clearExternalWatcherLocked(): Job? {
        // Resets every external-buffering field. Callers cancel the returned job only after they
        // leave the lock.
        val previous = externalBufferingWatcherJob
        activeExternalWatcherToken = null
        bufferedExternalGeneration = 0L
        bufferedExternalPlayWhenReady = null
        externalBufferingWatcherJob = null
        return previous
    }
}
