/*
 * Runs each Sonos output change as one gated transaction: transfer to a speaker, switch from one
 * speaker to another, back to the phone or to Cast, abort a pending transfer, retry or accept an
 * uncertain cleanup, and the bounded cleanup at service destroy. Every transaction holds a gate
 * token from SonosOutputOperationGate, records the speakers it may touch in an
 * OperationSideEffectJournal, and ends in its completion function, which completes the token
 * and, when the transaction did not finish cleanly, stops what it started and rolls back.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The constructor arguments are re-exposed as public properties, and each execute method hands
 * this orchestrator to its completion function. Those completion functions reach gate,
 * coordinator, engine and host through it.
 */
class SonosTargetTransactionOrchestrator(
    operationGate: SonosOutputOperationGate,
    sonosCoordinator: SonosTransferCoordinator,
    sonosEngine: SonosPlaybackEngine,
    val host: SonosTargetTransactionHost,
) {
    val gate: SonosOutputOperationGate = operationGate
    val coordinator: SonosTransferCoordinator = sonosCoordinator
    val engine: SonosPlaybackEngine = sonosEngine

    /**
     * allConfirmedStoppedOrPaused is only another name for allRemoteConfirmedStoppedOrPaused.
     */
    data class CleanupBatchResult(
        val results: List<SonosPlaybackEngine.RemoteCleanupResult>,
        val allRemoteConfirmedStoppedOrPaused: Boolean,
    ) {
        val allConfirmedStoppedOrPaused: Boolean get() = allRemoteConfirmedStoppedOrPaused
    }

    /**
     * SUPERSEDED means the caller's token stopped being current before or during the attempt.
     */
    enum class UncertainRetryOutcome { RESOLVED, STILL_UNCERTAIN, SUPERSEDED }

    /** The speakers one transaction may have written to, and how each one's cleanup went. */
    class OperationSideEffectJournal {
        /**
         * stopOnCleanup and mayHavePlayed are set by the writer when it records the speaker.
         * loadAndCommit always records stopOnCleanup true, and sets mayHavePlayed from whether the
         * load was told to start playing.
         */
        data class CleanupTarget(
            val speaker: SonosDiscoveredSpeaker,
            val stopOnCleanup: Boolean,
            val mayHavePlayed: Boolean,
        )

        /**
         * Entries are keyed by coordinatorUuid. Recording the same coordinator again replaces its
         * entry but keeps its original position in iteration order.
         */
        private val targets = LinkedHashMap<String, CleanupTarget>()
        /**
         * The error stored per speaker may be null.
         */
        private val uncertainErrors = LinkedHashMap<String, SonosTransportError?>()

        /**
         * Every method locks the journal instance, so recording and cleanup from different
         * coroutines do not interleave inside a method.
         */
        @Synchronized
        fun record(speaker: SonosDiscoveredSpeaker, stopOnCleanup: Boolean = true, mayHavePlayed: Boolean = true) {
            targets[speaker.coordinatorUuid] = CleanupTarget(speaker, stopOnCleanup, mayHavePlayed)
        }

        @Synchronized
        fun pendingCleanupTargets(): List<CleanupTarget> = targets.values.toList()

        /**
         * A confirmed speaker leaves both maps, so later pendingCleanupTargets calls no longer
         * return it.
         */
        @Synchronized
        fun markConfirmedStoppedOrPaused(speaker: SonosDiscoveredSpeaker) {
            targets.remove(speaker.coordinatorUuid)
            uncertainErrors.remove(speaker.coordinatorUuid)
        }

        /**
         * An uncertain speaker stays in targets and is still returned as pending.
         */
        @Synchronized
        fun markUncertain(speaker: SonosDiscoveredSpeaker, error: SonosTransportError?) {
            uncertainErrors[speaker.coordinatorUuid] = error
        }
    }

    /**
     * Only this journal's speakers are cleaned; the engine's other unresolved journals are left
     * alone.
     */
    suspend fun cleanupOperationJournal(journal: OperationSideEffectJournal): CleanupBatchResult =
        CleanupOperationJournalAction(journal, alsoCleanupEngineUnresolved = false, orchestrator = this)()

    suspend fun executeTransferToSonos(
        operationToken: SonosOutputOperationGate.OperationToken,
        speaker: SonosDiscoveredSpeaker,
        snapshot: CastTransferPolicy.Snapshot,
        target: SonosTransferCoordinator.PlaybackTarget,
        preservedStagedPlayWhenReady: Boolean,
    ) {
        // The Ref holders let the finally block see how far the try body got. Every flag stays
        // false, and pendingGeneration stays null, on an early return or exception before it is
        // set.
        val journal = OperationSideEffectJournal()
        val didCommit = Ref.BooleanRef()
        val didDeferStage = Ref.BooleanRef()
        val pendingGeneration = Ref.ObjectRef<Long?>()
        try {
            // A stale token returns before any side effect, but the completion function still runs
            // with all flags unset.
            if (!gate.isCurrent(operationToken)) return
            // An empty queue keeps the speaker staged until the next queue arrives.
            if (snapshot.items.isEmpty()) {
                host.stageSpeakerForNextQueue(speaker)
                host.publishManagerState(false, false, speaker)
                didDeferStage.element = true
                return
            }
            host.publishManagerState(false, true, speaker)
            // beginTransfer's generation is stored before loading, so the completion function can
            // identify this transfer even if loadAndCommit throws.
            val pending = coordinator.beginTransfer(
                speaker = speaker,
                baselineMediaIds = snapshot.items.map { it.mediaId },
                startIndex = snapshot.currentIndex,
                positionMs = snapshot.positionMs,
                previousLocalPlayWhenReady = snapshot.playWhenReady,
                nowMs = host.clockMs(),
                sourceTarget = target,
            )
            pendingGeneration.element = pending.generation
            didCommit.element = loadAndCommit(
                operationToken, speaker, snapshot, pending.generation, journal,
                playWhenReady = { ready -> ready || preservedStagedPlayWhenReady },
                checkLocalQueue = true,
            )
        } finally {
            transferToSonosCompletion(this, journal, didCommit, operationToken, didDeferStage, pendingGeneration)
        }
    }

    suspend fun executeSpeakerSwitchAtoB(
        token: SonosOutputOperationGate.OperationToken,
        speaker: SonosDiscoveredSpeaker,
        prevSnapshot: CastTransferPolicy.Snapshot,
    ) {
        val journal = OperationSideEffectJournal()
        val didCompleteCleanly = Ref.BooleanRef()
        try {
            if (!gate.isCurrent(token)) return
            host.publishManagerState(host.isSonosTargetActive(), true, speaker)
            // Speaker A must be confirmed silent before B is given the queue.
            val stopped = engine.disconnect(stopRemote = true)
            // If speaker A is not confirmed silent, B is never touched. The phone takes over in
            // paused-on-unavailable mode, and this still counts as a clean finish.
            if (!stopped.remoteConfirmedStoppedOrPaused) {
                fallBackToLocal(stopped, prevSnapshot, CastTransferPolicy.SwitchbackBehavior.PAUSE_ON_UNAVAILABLE, null)
                didCompleteCleanly.element = true
                return
            }
            val pending = coordinator.beginTransfer(
                speaker = speaker,
                baselineMediaIds = prevSnapshot.items.map { it.mediaId },
                startIndex = prevSnapshot.currentIndex,
                positionMs = stopped.snapshot.positionMs.takeIf { it > 0L } ?: prevSnapshot.positionMs,
                previousLocalPlayWhenReady = prevSnapshot.playWhenReady,
                nowMs = host.clockMs(),
                sourceTarget = SonosTransferCoordinator.PlaybackTarget.SONOS_REMOTE,
            )
            // The resume snapshot takes the coordinator's pending position, not the value computed
            // above.
            val resumeSnapshot = prevSnapshot.copy(positionMs = pending.positionMs)
            val committed = loadAndCommit(
                token, speaker, resumeSnapshot, pending.generation, journal,
                playWhenReady = { ready -> ready || stopped.snapshot.playWhenReadyIntent },
                checkLocalQueue = false,
            )
            if (!committed) {
                // Speaker A is already silent: B's side effects are stopped and the phone takes over.
                cleanupOperationJournal(journal)
                fallBackToLocal(stopped, prevSnapshot, CastTransferPolicy.SwitchbackBehavior.PAUSE_ON_UNAVAILABLE, null)
            }
            // Clean here includes a failed commit, because B's journal was cleaned and the
            // fallback already applied.
            didCompleteCleanly.element = true
        } finally {
            speakerSwitchAtoBCompletion(this, journal, didCompleteCleanly, token)
        }
    }

    suspend fun executeDisconnectToLocal(
        token: SonosOutputOperationGate.OperationToken,
        behavior: CastTransferPolicy.SwitchbackBehavior,
        prevSnapshot: CastTransferPolicy.Snapshot?,
        userWarning: String?,
        wasSonosActive: Boolean,
    ) {
        val didCompleteCleanly = Ref.BooleanRef()
        try {
            if (!gate.isCurrent(token)) return
            // The remote is always asked to stop. Only wasSonosActive decides whether a full local
            // switchback plan is built and applied.
            val result = engine.disconnect(stopRemote = true)
            if (wasSonosActive) {
                fallBackToLocal(result, prevSnapshot, behavior, userWarning)
            } else {
                // With no active Sonos target there is no plan, so reportOutcome reports only an
                // unconfirmed stop or the user warning.
                coordinator.resetToLocal()
                host.clearLocalStagingAndRestoreVolume()
                host.publishManagerState(false, false, null)
                reportOutcome(result, null, userWarning)
            }
            didCompleteCleanly.element = true
        } finally {
            disconnectToLocal(this, token, didCompleteCleanly)
        }
    }

    suspend fun executeDisconnectToCast(
        token: SonosOutputOperationGate.OperationToken,
        prevSnapshot: CastTransferPolicy.Snapshot?,
    ) {
        val didCompleteCleanly = Ref.BooleanRef()
        try {
            if (!gate.isCurrent(token)) return
            val result = engine.disconnect(stopRemote = true)
            // The plan is not applied to the local player; it is handed to Cast along with whether
            // the speaker's stop was confirmed.
            val plan = SonosTransferPolicy.prepareSwitchbackToLocal(
                result, prevSnapshot, CastTransferPolicy.SwitchbackBehavior.PRESERVE_PLAY_WHEN_READY, LocalPlanUriResolver(host),
            )
            coordinator.resetToLocal()
            host.switchActivePlayerToExo()
            // Cast takes over only once the speaker is confirmed silent.
            host.handoffToCastAfterDisconnect(plan, result.remoteConfirmedStoppedOrPaused)
            host.updateLastActiveSonosSnapshot(null)
            host.publishManagerState(false, false, null)
            reportOutcome(result, plan, null)
            didCompleteCleanly.element = true
        } finally {
            disconnectToCast(this, token, didCompleteCleanly)
        }
    }

    suspend fun executeAbortPendingAndHandoffToCast(
        token: SonosOutputOperationGate.OperationToken,
        prevJob: Job?,
        prevCleanup: Deferred<CleanupBatchResult>?,
    ) {
        val didComplete = Ref.BooleanRef()
        try {
            // The gate is not invalidated, because this token already owns it.
            val batch = abortPendingTransferAndCleanup(
                invalidateGate = false,
                orchestrator = this,
                transferJob = prevJob,
                restorePreviousIntent = false,
            )
            // Waits for the earlier cleanup to finish; its result is not used.
            prevCleanup?.join()
            // Checked only after the suspending waits above, since a newer operation may have
            // taken the gate meanwhile.
            if (!gate.isCurrent(token)) return
            // No switchback plan is passed; Cast gets only whether every aborted speaker was
            // confirmed stopped or paused.
            host.handoffToCastAfterDisconnect(null, batch.allRemoteConfirmedStoppedOrPaused)
            didComplete.element = true
        } finally {
            AbortPendingAndHandoffToCastAction(this, token, didComplete)()
        }
    }

    /**
     * With [beginNextTransfer] the gate already belongs to the transfer that follows, so it is not
     * invalidated here.
     */
    suspend fun executeAbortPendingTransferAndCleanup(
        pendingTransferJob: Job?,
        restorePreviousIntent: Boolean,
        beginNextTransfer: Boolean,
    ): CleanupBatchResult = abortPendingTransferAndCleanup(
        invalidateGate = !beginNextTransfer,
        orchestrator = this,
        transferJob = pendingTransferJob,
        restorePreviousIntent = restorePreviousIntent,
    )

    suspend fun executeRetryUncertainCleanup(token: SonosOutputOperationGate.OperationToken) {
        try {
            // The host is told SUPERSEDED even when nothing was tried, so it always gets exactly
            // one outcome callback from this path.
            if (!gate.isCurrent(token)) {
                host.onUncertainCleanupRetryFinished(UncertainRetryOutcome.SUPERSEDED, null)
                return
            }
            engine.cleanupAllUnresolvedJournals(force = true)
            val outcome = when {
                // The token is checked again, because the forced cleanup suspends and may outlive
                // it.
                !gate.isCurrent(token) -> UncertainRetryOutcome.SUPERSEDED
                engine.hasUncertainRemoteCleanup() -> UncertainRetryOutcome.STILL_UNCERTAIN
                else -> UncertainRetryOutcome.RESOLVED
            }
            // Only STILL_UNCERTAIN shows the error card. The resolved notice goes only with
            // RESOLVED, and the other outcomes get null.
            if (outcome == UncertainRetryOutcome.STILL_UNCERTAIN) host.reportError(SonosUncertainCleanupPolicy.CARD_TITLE)
            host.onUncertainCleanupRetryFinished(outcome, RESOLVED_NOTICE.takeIf { outcome == UncertainRetryOutcome.RESOLVED })
        } finally {
            // Fully qualified because an unqualified call would resolve to the member
            // retryUncertainCleanup, which calls back into this method.
            com.example.beatmonkey.crystal.sonos.retryUncertainCleanup(this, token)
        }
    }

    suspend fun executeAcknowledgeUncertainRisk(
        token: SonosOutputOperationGate.OperationToken,
        expected: Set<SonosPlaybackEngine.RemoteSideEffectRecord>,
    ) {
        try {
            val outcome = when {
                !gate.isCurrent(token) -> UncertainRetryOutcome.SUPERSEDED
                // The engine decides whether the expected set of remote side effects can be
                // acknowledged. False leaves the block in place as STILL_UNCERTAIN.
                engine.acknowledgeUncertainRisk(expected) -> UncertainRetryOutcome.RESOLVED
                else -> UncertainRetryOutcome.STILL_UNCERTAIN
            }
            host.onUncertainCleanupRetryFinished(outcome, ACKNOWLEDGED_NOTICE.takeIf { outcome == UncertainRetryOutcome.RESOLVED })
        } finally {
            // Fully qualified for the same reason as above: the member acknowledgeUncertainRisk
            // would otherwise be called.
            com.example.beatmonkey.crystal.sonos.acknowledgeUncertainRisk(this, token)
        }
    }

    suspend fun retryUncertainCleanup(token: SonosOutputOperationGate.OperationToken) = executeRetryUncertainCleanup(token)

    suspend fun acknowledgeUncertainRisk(
        token: SonosOutputOperationGate.OperationToken,
        expected: Set<SonosPlaybackEngine.RemoteSideEffectRecord>,
    ) = executeAcknowledgeUncertainRisk(token, expected)

    /** Destroy-time cleanup, bounded so a silent speaker cannot hold the process. */
    suspend fun executeLifecycleDestroyCleanup(
        transferJob: Job?,
        disconnectJob: Job?,
        cleanupJob: Job?,
    ): List<SonosPlaybackEngine.RemoteCleanupResult> =
        withTimeoutOrNull(LIFECYCLE_CLEANUP_TIMEOUT_MS) {
            // When the 8 s bound expires, an empty list is returned, which a caller cannot tell
            // apart from there being nothing to clean.
            lifecycleDestroyBoundedResults(transferJob, disconnectJob, cleanupJob, this@SonosTargetTransactionOrchestrator)
        } ?: emptyList()

    /**
     * After local items were added: the speaker staged for the next queue, when those items give it
     * something to play; otherwise the staging is dropped.
     */
    fun resolvePostAddMediaItemsDisposition(
        hadResolvedItems: Boolean,
        resolvedItemCount: Int,
        mediaItemCount: Int,
    ): SonosDiscoveredSpeaker? {
        // Usable items keep the staged speaker unless a transfer is already pending. For example,
        // 2 resolved of 2 items with no pending transfer returns the staged speaker.
        if (hadResolvedItems && resolvedItemCount > 0 && mediaItemCount > 0) {
            return if (coordinator.hasPendingTransfer()) null else coordinator.stagedSpeakerOnNextQueue
        }
        // A pending transfer is left running whenever any items were added, even if none resolved.
        if (coordinator.hasPendingTransfer() && mediaItemCount > 0) return null
        // From here on, such as 0 resolved items with no pending transfer, any pending transfer is
        // aborted and all staging is cleared.
        coordinator.abortOrFailPendingTransfer()
        coordinator.clearStagedSpeaker()
        host.clearLocalStagingAndRestoreVolume()
        if (!host.isSonosTargetActive()) host.publishManagerState(false, false, null)
        return null
    }

    // Resolves the snapshot, loads it on the speaker and commits ownership; true once committed.
    private suspend fun loadAndCommit(
        token: SonosOutputOperationGate.OperationToken,
        speaker: SonosDiscoveredSpeaker,
        snapshot: CastTransferPolicy.Snapshot,
        generation: Long,
        journal: OperationSideEffectJournal,
        playWhenReady: (Boolean) -> Boolean,
        checkLocalQueue: Boolean,
    ): Boolean {
        // This is evaluated fresh at each call with the current clock. It needs both the gate
        // token and the coordinator generation to still be current. Local media IDs are compared
        // only when checkLocalQueue is true.
        val stillValid = { gen: Long ->
            gate.isCurrent(token) && coordinator.isTransferStillValid(
                gen, if (checkLocalQueue) host.currentLocalMediaIds() else null, host.clockMs(),
            )
        }
        // A null preparation is handled like Cancelled: nothing is reported and nothing is written
        // to the speaker.
        val ready = when (val prepared = host.prepareTransferToSonos(snapshot, generation, stillValid)) {
            is SonosTransferPolicy.TransferPreparation.Ready -> prepared
            is SonosTransferPolicy.TransferPreparation.Rejected -> {
                host.reportError(prepared.reason)
                return false
            }
            is SonosTransferPolicy.TransferPreparation.Cancelled, null -> return false
        }
        val startPlaying = playWhenReady(ready.playWhenReady)
        // The local source goes quiet before the speaker may start, so the two never overlap.
        host.pauseLocalSourceForSonosTransfer()
        // The speaker is recorded before loadQueue, so a failure or cancellation mid-load still
        // leaves it in the journal for cleanup.
        journal.record(speaker, stopOnCleanup = true, mayHavePlayed = startPlaying)
        val loaded = engine.loadQueue(
            speaker,
            ready.resolvedItems.map { it.sonosItem },
            ready.startIndex,
            ready.positionMs,
            startPlaying,
        ) { stillValid(generation) }
        loaded.exceptionOrNull()?.let { error ->
            val transportError = (error as? SonosTransportException)?.error
            if (transportError is SonosTransportError.TlsPinningError) host.onTlsPinningError(speaker)
            // A cancellation returns false without showing an error. Other failures show the
            // transport error's user message, or a message from safeErrorMessage for non-transport
            // errors.
            if (error !is kotlinx.coroutines.CancellationException) host.reportError(transportError?.userMessage ?: host.safeErrorMessage(error))
            return false
        }
        // If ownership cannot be committed, the method returns false and the speaker stays in the
        // journal, already loaded.
        coordinator.commitSonosOwnership(
            generation, if (checkLocalQueue) host.currentLocalMediaIds() else null, host.clockMs(),
        ) ?: return false
        host.switchActivePlayerToSonos(speaker, ready.resolvedItems, ready.startIndex, ready.positionMs, startPlaying)
        host.updateLastActiveSonosSnapshot(snapshot)
        host.clearError()
        // Volume and mute are read from the engine after the load, so the published state matches
        // the speaker.
        val state = engine.state.value
        host.publishManagerState(true, false, speaker, state.volume, state.isMuted)
        host.onTransferCommittedDiagnostics()
        return true
    }

    // Back to the phone from a finished disconnect: local queue restored, paused when uncertain.
    private fun fallBackToLocal(
        result: SonosPlaybackEngine.SonosDisconnectResult,
        prevSnapshot: CastTransferPolicy.Snapshot?,
        behavior: CastTransferPolicy.SwitchbackBehavior,
        userWarning: String?,
    ) {
        // The plan is built from the disconnect result before the coordinator is reset and the
        // player switched.
        val plan = SonosTransferPolicy.prepareSwitchbackToLocal(result, prevSnapshot, behavior, LocalPlanUriResolver(host))
        coordinator.resetToLocal()
        host.switchActivePlayerToExo()
        host.applyLocalSwitchbackPlan(plan)
        host.updateLastActiveSonosSnapshot(null)
        host.publishManagerState(false, false, null)
        reportOutcome(result, plan, userWarning)
    }

    private fun reportOutcome(
        result: SonosPlaybackEngine.SonosDisconnectResult,
        plan: SonosTransferPolicy.LocalSwitchbackPlan?,
        userWarning: String?,
    ) {
        // The plan's own error comes first. Next, for an unconfirmed stop, comes the transport's
        // message or UNCONFIRMED_STOP. For example, a confirmed stop with no plan error and a
        // warning of "x" reports "x".
        val message = plan?.errorMessage
            ?: if (!result.remoteConfirmedStoppedOrPaused) result.error?.userMessage ?: UNCONFIRMED_STOP else null
        when {
            message != null -> host.reportError(message)
            !userWarning.isNullOrBlank() -> host.reportError(userWarning)
            else -> host.clearError()
        }
    }

    private companion object {
        /**
         * Caps destroy-time cleanup at 8 s in total across all three jobs.
         */
        const val LIFECYCLE_CLEANUP_TIMEOUT_MS = 8_000L
        const val UNCONFIRMED_STOP = "Sonos stoppen niet bevestigd; lokaal gepauzeerd om dubbele audio te voorkomen"
        const val RESOLVED_NOTICE = "Sonos is gestopt; afspelen is weer toegestaan"
        const val ACKNOWLEDGED_NOTICE = "Blokkade opgeheven op jouw verzoek; er start niets automatisch"
    }
}
