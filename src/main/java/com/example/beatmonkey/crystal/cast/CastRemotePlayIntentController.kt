/*
 * Tracks what play/pause state the user wants on the Cast receiver while item adds, pending loads
 * and add failures are in progress. As a PlayWhenReadyGuard it decides whether each playWhenReady
 * change is taken over, and whether pauses are shielded and prepare suppressed. It shares
 * failure-suppression and pending-load state with CastTransferCoordinator. For a failed add in
 * Cast scope, the expected order is onAddMediaItemsFailureBeforeFinish, then
 * dispatchAddMediaItemsFailure with the token it returned; the scheduled clear of that token then
 * lifts suppression.
 */
package com.example.beatmonkey.crystal.cast

/**
 * Owns the remote play-intent state machine for the Cast pipeline:
 *   - [intendedCastPlayWhenReady]: the user's desired play/pause state on the receiver
 *   - [pendingRemotePlayWhenReadyIntent]: pending intent captured while an add is in flight or aborted
 *   - [immediateFailurePlayBurstDepth]: burst guard against failure-then-play cascades
 */
class CastRemotePlayIntentController(
    private val coordinator: CastTransferCoordinator,
    private val isCastBuffering: () -> Boolean,
    private val scheduleClearSuppression: (Long) -> Unit
) : CastPlaybackAdapter.PlayWhenReadyGuard {

    /**
     * A null value means no known intent. Callers read it, but only this class writes it.
     */
    var intendedCastPlayWhenReady: Boolean? = null
        private set
    var pendingRemotePlayWhenReadyIntent: Boolean? = null
        private set
    /**
     * Incremented around the failure dispatch and decremented in a finally block, so nested
     * dispatches keep the burst active until the outermost one returns.
     */
    private var immediateFailurePlayBurstDepth = 0

    fun isImmediateFailureBurstActive(): Boolean = immediateFailurePlayBurstDepth > 0

    // --- PlayWhenReadyGuard implementation ---

    override fun shouldShieldIntendedPause(): Boolean {
        // True when a pause is waiting to apply: a pending pause during an in-flight add, or a
        // pending load with playWhenReady false. It is also true when the intended pause coincides
        // with buffering.
        if (coordinator.hasInFlightAddMediaItems() && pendingRemotePlayWhenReadyIntent == false) return true
        val pendingLoadIntent = coordinator.pendingLoad?.playWhenReady
        if (pendingLoadIntent != null && !pendingLoadIntent) return true
        return intendedCastPlayWhenReady == false && isCastBuffering()
    }

    /**
     * Prepare is held back while any add, load or failure hold is unresolved.
     */
    override fun shouldSuppressPrepare(): Boolean =
        isImmediateFailureBurstActive() ||
            coordinator.hasInFlightAddMediaItems() ||
            coordinator.hasPendingLoad() ||
            coordinator.suppressRemotePlayResumeAfterFailure

    /**
     * Returning true means the request is taken over here; false lets it through. The checks run
     * in priority order: failure burst, in-flight add, pending load, then the suppression hold.
     */
    override fun onPlayWhenReadyRequested(playWhenReady: Boolean): Boolean {
        if (isImmediateFailureBurstActive()) {
            // During a burst, play is always swallowed, and pause is swallowed only while an add
            // is in flight. No intent is recorded.
            return coordinator.hasInFlightAddMediaItems() || playWhenReady
        }
        if (coordinator.hasInFlightAddMediaItems()) {
            pendingRemotePlayWhenReadyIntent = playWhenReady
            intendedCastPlayWhenReady = playWhenReady
            return true
        }
        val pendingLoad = coordinator.pendingLoad
        if (pendingLoad != null) {
            // The intent is written into the pending load under its generation, so it applies when
            // that load is committed.
            coordinator.updatePendingPlayWhenReady(pendingLoad.generation, playWhenReady)
            intendedCastPlayWhenReady = playWhenReady
            return true
        }
        if (playWhenReady && coordinator.suppressRemotePlayResumeAfterFailure) {
            // Resume is suppressed after a failure: swallow this play request
            // and drop the intended state.
            intendedCastPlayWhenReady = null
            return true
        }
        if (!playWhenReady && coordinator.suppressRemotePlayResumeAfterFailure) {
            // Pause during suppress hold: let it through but remember the intent.
            intendedCastPlayWhenReady = false
            return false
        }
        intendedCastPlayWhenReady = playWhenReady
        return false
    }

    /**
     * An explicitly recorded pending intent is kept; the load's value only fills an empty slot.
     * Returns the load's playWhenReady, or null when there is no pending load.
     */
    fun capturePendingPlayWhenReadyBeforeAddAbort(): Boolean? {
        val pendingLoadIntent = coordinator.pendingLoad?.playWhenReady
        if (pendingRemotePlayWhenReadyIntent == null && pendingLoadIntent != null) {
            pendingRemotePlayWhenReadyIntent = pendingLoadIntent
        }
        return pendingLoadIntent
    }

    fun onAddMediaItemsSucceeded(isCastScope: Boolean) {
        // Suppression is cleared only when this was the last add in flight (count at most 1).
        // Otherwise later adds could still fail.
        if (isCastScope && coordinator.inFlightAddMediaItems <= 1) {
            coordinator.clearFailurePlaySuppression()
        }
    }

    /**
     * Prepare internal state before a failure callback is dispatched to the listener.
     * Arms play suppression and returns a token for deferred clear scheduling.
     * Returns null if this is a non-Cast scope or in-flight count > 1.
     */
    fun onAddMediaItemsFailureBeforeFinish(
        isCastScope: Boolean,
        clearPlannedQueueIfNoPending: () -> Unit
    ): Long? {
        // Runs only for the last in-flight add in Cast scope. The planned queue is cleared only
        // when no load is waiting to use it.
        if (isCastScope && coordinator.inFlightAddMediaItems <= 1) {
            pendingRemotePlayWhenReadyIntent = null
            intendedCastPlayWhenReady = null
            if (!coordinator.hasPendingLoad()) {
                clearPlannedQueueIfNoPending()
            }
            // Arm play suppression before dispatching the failure to the listener.
            return coordinator.markFailurePlaySuppression()
        }
        return null
    }

    /**
     * Wrap the failure dispatch in a burst-depth guard.
     * During the dispatch, any attempt to call play() is filtered by [onPlayWhenReadyRequested].
     */
    fun dispatchAddMediaItemsFailure(
        isCastScope: Boolean,
        suppressionToken: Long?,
        dispatchFailure: () -> Unit
    ) {
        if (!isCastScope) {
            dispatchFailure()
            return
        }
        // The clear is scheduled after dispatch, so any play() issued by listeners during dispatch
        // still meets the burst guard and the armed suppression.
        immediateFailurePlayBurstDepth++
        try {
            dispatchFailure()
        } finally {
            immediateFailurePlayBurstDepth--
        }
        suppressionToken?.let { scheduleClearSuppression(it) }
    }

    fun resolveIntendedPlayWhenReadyForReplace(
        adapterPlayWhenReady: Boolean?,
        delegatePlayWhenReady: Boolean
    ): Boolean {
        // Precedence: recorded pending intent, then pending load, then adapter, then delegate. For
        // example, null, true, false and false resolve to true. The pending intent is consumed
        // either way.
        return (
            pendingRemotePlayWhenReadyIntent
                ?: coordinator.pendingLoad?.playWhenReady
                ?: adapterPlayWhenReady
                ?: delegatePlayWhenReady
            ).also { pendingRemotePlayWhenReadyIntent = null }
    }

    /**
     * Drops both intents and arms suppression with a scheduled clear, so a later play is swallowed
     * until the clear runs.
     */
    fun armBoundedFailurePlaySuppression() {
        pendingRemotePlayWhenReadyIntent = null
        intendedCastPlayWhenReady = null
        scheduleClearSuppression(coordinator.markFailurePlaySuppression())
    }

    fun resetIntents(preservePendingIntent: Boolean = false) {
        if (!preservePendingIntent) {
            pendingRemotePlayWhenReadyIntent = null
        }
        intendedCastPlayWhenReady = null
    }

    /**
     * A committed load settles the intent to the value actually applied.
     */
    fun onCommitted(playWhenReady: Boolean) {
        pendingRemotePlayWhenReadyIntent = null
        intendedCastPlayWhenReady = playWhenReady
    }

    fun onClearOrStop() {
        coordinator.clearFailurePlaySuppression()
        pendingRemotePlayWhenReadyIntent = null
        intendedCastPlayWhenReady = null
    }

    fun clearIntendedPauseIfReceiverPlaying(isReceiverPlaying: Boolean) {
        // Forgets a stale pause once the receiver is really playing and not buffering, so
        // shouldShieldIntendedPause stops shielding. It is left alone while a load is pending.
        if (!coordinator.hasPendingLoad() && intendedCastPlayWhenReady == false && isReceiverPlaying && !isCastBuffering()) {
            intendedCastPlayWhenReady = null
        }
    }
}
