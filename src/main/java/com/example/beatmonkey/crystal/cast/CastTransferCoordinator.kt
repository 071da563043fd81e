/*
 * Decides when playback ownership may move from LOCAL_EXO to CAST_REMOTE, or when a remote queue
 * replacement may be accepted. A caller registers a PendingLoad under the current generation. It
 * then reports the load command result and the receiver status, in either order; each marks one
 * confirmation flag, and once both are set commitOwnership re-checks everything and switches
 * ownership. Any local mutation, media error, error-idle status, timeout or stale generation drops
 * the pending load and usually bumps generation, so callbacks from that attempt no longer match.
 * Each abort also records a cleanup target, which later lets callers decide whether to stop remote
 * media the abandoned load may still have started. All state is plain mutable fields with no
 * locking.
 */
package com.example.beatmonkey.crystal.cast

/**
 * The timeout is compared against caller-supplied nowMs values minus PendingLoad.startedAtMs; this
 * class never reads a clock itself.
 */
class CastTransferCoordinator(
    private val loadTimeoutMs: Long = DEFAULT_LOAD_TIMEOUT_MS
) {
    /**
     * Only commitOwnership sets CAST_REMOTE and only resetToLocal sets LOCAL_EXO.
     */
    enum class Ownership {
        LOCAL_EXO,
        CAST_REMOTE
    }

    /**
     * TRANSFER_TO_CAST requires LOCAL_EXO ownership and also demands that the local queue still
     * equal the baseline; REPLACE_REMOTE_QUEUE requires CAST_REMOTE and skips that local-queue
     * comparison.
     */
    enum class LoadKind {
        TRANSFER_TO_CAST,
        REPLACE_REMOTE_QUEUE
    }

    /**
     * Immutable; progress is recorded by replacing pendingLoad with a copy, setting
     * loadCommandAccepted in onLoadResult and statusConfirmed in onReceiverStatus, and both must
     * be true before commitOwnership succeeds.
     */
    data class PendingLoad(
        val generation: Long,
        val baselineMediaIds: List<String>,
        val baselineMutationVersion: Long,
        val startIndex: Int,
        val positionMs: Long,
        val playWhenReady: Boolean,
        val startedAtMs: Long,
        val loadCommandAccepted: Boolean = false,
        val statusConfirmed: Boolean = false,
        val expectedTitle: String? = null,
        val hadForeignRemoteMedia: Boolean = false,
        val loadKind: LoadKind = LoadKind.TRANSFER_TO_CAST
    )

    /**
     * Holds the receiver's own view and the cast player's view separately;
     * matchesPendingReceiverState requires both to agree with the pending load.
     */
    data class ReceiverStatusSnapshot(
        val isSessionReady: Boolean,
        val isErrorIdle: Boolean,
        val isActiveOrPausedState: Boolean,
        val receiverQueueContentIds: List<String>,
        val receiverCurrentContentId: String?,
        val receiverCurrentIndex: Int?,
        val receiverCurrentTitle: String?,
        val castPlayerTimelineMediaIds: List<String>,
        val castPlayerCurrentIndex: Int,
        val castPlayerCurrentMediaId: String?,
        val castPlayerCurrentTitle: String?
    )

    /**
     * Keeps just enough of an aborted load to recognise its media on the receiver later.
     */
    data class RemoteCleanupTarget(
        val generation: Long,
        val baselineMediaIds: List<String>,
        val hadForeignRemoteMedia: Boolean,
        val loadKind: LoadKind = LoadKind.TRANSFER_TO_CAST
    )

    sealed class LoadResultOutcome {
        data class ReadyToCommit(val pending: PendingLoad) : LoadResultOutcome()
        data object AwaitingStatus : LoadResultOutcome()
        data object Ignored : LoadResultOutcome()
        data object TimedOut : LoadResultOutcome()
        data class Failed(val reasonCode: String) : LoadResultOutcome()
    }

    sealed class StatusOutcome {
        data class ReadyToCommit(val pending: PendingLoad) : StatusOutcome()
        data object AwaitingLoadResult : StatusOutcome()
        data object Invalidated : StatusOutcome()
        data object PendingLoadFailed : StatusOutcome()
        data object PendingLoadTimedOut : StatusOutcome()
        data object ActivePlaybackError : StatusOutcome()
        data object NoOp : StatusOutcome()
    }

    sealed class CommitOutcome {
        data class Committed(val pending: PendingLoad) : CommitOutcome()
        data class Rejected(val reason: String) : CommitOutcome()
    }

    enum class ErrorAction {
        NO_OP,
        REJECT_PENDING_LOAD,
        SWITCHBACK_TO_LOCAL
    }

    var ownership: Ownership = Ownership.LOCAL_EXO
        private set

    /**
     * Callers capture this value and pass it back as expectedGeneration; because it is bumped on
     * aborts, beginAsyncTransfer and resetToLocal, results from a superseded attempt fail the
     * equality checks and are ignored.
     */
    var generation: Long = 0L
        private set

    /**
     * A pending load stores the value seen at registration, so any later onLocalStateMutated makes
     * the two differ and invalidates it.
     */
    var localMutationVersion: Long = 0L
        private set

    /**
     * While above zero, registration is refused and status or commit checks invalidate the pending
     * load.
     */
    var inFlightAddMediaItems: Int = 0
        private set

    var pendingLoad: PendingLoad? = null
        private set

    var pendingTransferAfterAdd: Boolean = false
        private set

    var pendingTransferOnNextQueue: Boolean = false
        private set

    /**
     * Local-play suppression for the current cast failure episode. Keyed by
     * [failureSuppressionToken] so a clear with an outdated token is ignored.
     */
    var suppressRemotePlayResumeAfterFailure: Boolean = false
        private set

    /**
     * Incremented by each markFailurePlaySuppression call, so an older token cannot clear a newer
     * episode.
     */
    var failureSuppressionToken: Long = 0L
        private set

    /**
     * Example: with the token at 3 this returns 4, and a later clearFailurePlaySuppression(3)
     * returns false and leaves suppression on.
     */
    fun markFailurePlaySuppression(): Long {
        failureSuppressionToken += 1L
        suppressRemotePlayResumeAfterFailure = true
        return failureSuppressionToken
    }

    /**
     * A null token clears unconditionally; the token itself is never reset here.
     */
    fun clearFailurePlaySuppression(expectedToken: Long? = null): Boolean {
        if (expectedToken != null && expectedToken != failureSuppressionToken) return false
        suppressRemotePlayResumeAfterFailure = false
        return true
    }

    /**
     * Both are filled together by recordAbortedPendingLoad; pendingRemoteCleanup is handed out
     * once through consumePendingRemoteCleanup, while lastAbortedLoad is kept to match late load
     * results and statuses.
     */
    private var pendingRemoteCleanup: RemoteCleanupTarget? = null
    private var lastAbortedLoad: RemoteCleanupTarget? = null

    fun hasInFlightAddMediaItems(): Boolean = inFlightAddMediaItems > 0

    fun hasPendingLoad(): Boolean = pendingLoad != null

    fun hasDeferredTransfer(): Boolean = pendingTransferAfterAdd || pendingTransferOnNextQueue

    fun markTransferDeferredAfterAdd() {
        pendingTransferAfterAdd = true
    }

    fun markTransferOnNextQueue() {
        pendingTransferOnNextQueue = true
    }

    fun clearDeferredTransferFlags() {
        pendingTransferAfterAdd = false
        pendingTransferOnNextQueue = false
    }

    /**
     * Fires only while locally owned with no adds in flight, and clears both flags, so each
     * marking yields at most one true.
     */
    fun consumeDeferredTransferIfReady(): Boolean {
        if (ownership != Ownership.LOCAL_EXO || inFlightAddMediaItems > 0) return false
        if (!pendingTransferAfterAdd && !pendingTransferOnNextQueue) return false
        pendingTransferAfterAdd = false
        pendingTransferOnNextQueue = false
        return true
    }

    /**
     * Starting an add counts as a local mutation, so it also aborts any pending load.
     */
    fun onAddMediaItemsStarted() {
        inFlightAddMediaItems++
        onLocalStateMutated()
    }

    fun onAddMediaItemsFinished() {
        // The guard keeps an unmatched finish from driving the counter negative.
        if (inFlightAddMediaItems > 0) inFlightAddMediaItems--
    }

    /**
     * abortPendingLoad only bumps generation when a load was actually pending, but the version
     * bump always happens.
     */
    fun onLocalStateMutated() {
        localMutationVersion++
        abortPendingLoad()
    }

    /**
     * Always bumps generation, even with nothing pending; the returned value is what
     * registerPendingLoad expects. Example: generation 5 becomes 6, and any callback still
     * carrying 5 is ignored.
     */
    fun beginAsyncTransfer(): Long {
        val pending = pendingLoad
        if (pending != null) recordAbortedPendingLoad(pending)
        generation++
        pendingLoad = null
        return generation
    }

    /**
     * Even with nothing pending this returns pendingRemoteCleanup, which may be a target from an
     * earlier abort that nobody consumed yet.
     */
    fun abortPendingLoad(clearDeferred: Boolean = false): RemoteCleanupTarget? {
        if (clearDeferred) clearDeferredTransferFlags()
        val pending = pendingLoad ?: return pendingRemoteCleanup
        recordAbortedPendingLoad(pending)
        pendingLoad = null
        generation++
        return pendingRemoteCleanup
    }

    /**
     * Clears the suppression flag directly without touching failureSuppressionToken.
     */
    fun resetToLocal(): Long {
        val pending = pendingLoad
        if (pending != null) recordAbortedPendingLoad(pending)
        generation++
        pendingLoad = null
        suppressRemotePlayResumeAfterFailure = false
        ownership = Ownership.LOCAL_EXO
        return generation
    }

    /**
     * Succeeds only when ownership fits the load kind and generation, mutation version, idle adds
     * and a non-empty baseline all line up. It clears earlier cleanup tracking, so late callbacks
     * of a previous aborted load stop triggering remote stops.
     */
    fun registerPendingLoad(
        expectedGeneration: Long,
        baselineMediaIds: List<String>,
        baselineMutationVersion: Long,
        startIndex: Int,
        positionMs: Long,
        playWhenReady: Boolean,
        nowMs: Long,
        expectedTitle: String? = null,
        hadForeignRemoteMedia: Boolean = false,
        loadKind: LoadKind = LoadKind.TRANSFER_TO_CAST
    ): Boolean {
        val requiredOwnership = when (loadKind) {
            LoadKind.TRANSFER_TO_CAST -> Ownership.LOCAL_EXO
            LoadKind.REPLACE_REMOTE_QUEUE -> Ownership.CAST_REMOTE
        }
        if (ownership != requiredOwnership) return false
        if (expectedGeneration != generation) return false
        if (baselineMutationVersion != localMutationVersion) return false
        if (inFlightAddMediaItems > 0) return false
        // Besides meaning nothing to load, an empty list would make the coerceIn below get the
        // empty range 0..-1, which throws IllegalArgumentException.
        if (baselineMediaIds.isEmpty()) return false
        pendingRemoteCleanup = null
        lastAbortedLoad = null
        suppressRemotePlayResumeAfterFailure = false
        // Inputs are clamped. Example: three baseline ids with startIndex 7 give startIndex 2, and
        // positionMs -500 becomes 0.
        pendingLoad = PendingLoad(
            generation = expectedGeneration,
            baselineMediaIds = baselineMediaIds,
            baselineMutationVersion = baselineMutationVersion,
            startIndex = startIndex.coerceIn(0, baselineMediaIds.lastIndex),
            positionMs = positionMs.coerceAtLeast(0L),
            playWhenReady = playWhenReady,
            startedAtMs = nowMs,
            expectedTitle = expectedTitle,
            hadForeignRemoteMedia = hadForeignRemoteMedia,
            loadKind = loadKind
        )
        return true
    }

    /**
     * Changes only the intended play state, and only for the pending load of the current
     * generation.
     */
    fun updatePendingPlayWhenReady(expectedGeneration: Long, playWhenReady: Boolean): Boolean {
        val pending = pendingLoad ?: return false
        if (pending.generation != expectedGeneration || expectedGeneration != generation) return false
        pendingLoad = pending.copy(playWhenReady = playWhenReady)
        return true
    }

    /**
     * The timeout is checked before success, so a success that arrives late still aborts. Example:
     * startedAtMs 1000, nowMs 16000 and a 15000 timeout give 15000 >= 15000, which is TimedOut.
     */
    fun onLoadResult(
        expectedGeneration: Long,
        success: Boolean,
        hasMediaError: Boolean,
        nowMs: Long
    ): LoadResultOutcome {
        val pending = pendingLoad ?: return LoadResultOutcome.Ignored
        if (pending.generation != expectedGeneration || expectedGeneration != generation) {
            return LoadResultOutcome.Ignored
        }
        if (nowMs - pending.startedAtMs >= loadTimeoutMs) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            generation++
            return LoadResultOutcome.TimedOut
        }
        if (!success || hasMediaError) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            generation++
            return LoadResultOutcome.Failed(if (hasMediaError) "MEDIA_ERROR" else "RESULT_FAILED")
        }
        val updated = pending.copy(loadCommandAccepted = true)
        pendingLoad = updated
        // If a matching status already arrived first, this result completes the pair and the load
        // can be committed.
        return if (updated.statusConfirmed) {
            LoadResultOutcome.ReadyToCommit(updated)
        } else {
            LoadResultOutcome.AwaitingStatus
        }
    }

    /**
     * Builds a snapshot that mirrors the pending load whenever hasMediaOrQueue is true, so
     * matching then reduces to session readiness, no error idle and a non-blank current id.
     * Without media or a pending load the snapshot is inactive and never matches.
     */
    fun onReceiverStatus(
        isSessionReady: Boolean,
        hasMediaOrQueue: Boolean,
        isErrorIdle: Boolean,
        currentLocalMediaIds: List<String>,
        nowMs: Long
    ): StatusOutcome {
        val pending = pendingLoad
        val orNull: String?
        val statusSnapshot = if (hasMediaOrQueue && pending != null) {
            orNull = pending.baselineMediaIds.getOrNull(pending.startIndex)
            ReceiverStatusSnapshot(
                isSessionReady = isSessionReady,
                isErrorIdle = isErrorIdle,
                isActiveOrPausedState = true,
                receiverQueueContentIds = pending.baselineMediaIds,
                receiverCurrentContentId = orNull,
                receiverCurrentIndex = pending.startIndex,
                receiverCurrentTitle = pending.expectedTitle,
                castPlayerTimelineMediaIds = pending.baselineMediaIds,
                castPlayerCurrentIndex = pending.startIndex,
                castPlayerCurrentMediaId = orNull,
                castPlayerCurrentTitle = pending.expectedTitle
            )
        } else {
            ReceiverStatusSnapshot(
                isSessionReady = isSessionReady,
                isErrorIdle = isErrorIdle,
                isActiveOrPausedState = false,
                receiverQueueContentIds = emptyList(),
                receiverCurrentContentId = null,
                receiverCurrentIndex = null,
                receiverCurrentTitle = null,
                castPlayerTimelineMediaIds = emptyList(),
                castPlayerCurrentIndex = -1,
                castPlayerCurrentMediaId = null,
                castPlayerCurrentTitle = null
            )
        }
        return onReceiverStatus(statusSnapshot, currentLocalMediaIds, nowMs)
    }

    fun onReceiverStatus(
        status: ReceiverStatusSnapshot,
        currentLocalMediaIds: List<String>,
        nowMs: Long
    ): StatusOutcome {
        // Error idle is handled before anything else: it fails a pending load, or signals a
        // playback error while the remote side owns playback.
        if (status.isErrorIdle) {
            val pending = pendingLoad
            if (pending != null) {
                recordAbortedPendingLoad(pending)
                pendingLoad = null
                generation++
                return StatusOutcome.PendingLoadFailed
            }
            return if (ownership == Ownership.CAST_REMOTE) {
                StatusOutcome.ActivePlaybackError
            } else {
                StatusOutcome.NoOp
            }
        }

        val pending = pendingLoad ?: return StatusOutcome.NoOp
        // Generation is not bumped here because it already differs from the pending one.
        if (pending.generation != generation) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            return StatusOutcome.Invalidated
        }
        if (nowMs - pending.startedAtMs >= loadTimeoutMs) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            generation++
            return StatusOutcome.PendingLoadTimedOut
        }
        // Only a transfer compares against the local queue; a remote queue replacement may leave
        // local ids different.
        val baselineChangedLocally = pending.loadKind == LoadKind.TRANSFER_TO_CAST &&
            currentLocalMediaIds != pending.baselineMediaIds
        if (
            !status.isSessionReady ||
            inFlightAddMediaItems > 0 ||
            pending.baselineMutationVersion != localMutationVersion ||
            baselineChangedLocally
        ) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            generation++
            return StatusOutcome.Invalidated
        }
        // A mismatch is not fatal: the pending load stays and waits for a later status, bounded by
        // the timeout.
        if (!matchesPendingReceiverState(pending, status)) {
            return StatusOutcome.NoOp
        }

        val updated = pending.copy(statusConfirmed = true)
        pendingLoad = updated
        // Whichever of load result and status arrives second produces ReadyToCommit.
        return if (updated.loadCommandAccepted) {
            StatusOutcome.ReadyToCommit(updated)
        } else {
            StatusOutcome.AwaitingLoadResult
        }
    }

    /**
     * Requires exact list equality for both the receiver queue and the cast player timeline, the
     * same start index in both, and the same current id; titles are compared only when
     * expectedTitle is non-blank.
     */
    fun matchesPendingReceiverState(
        pending: PendingLoad,
        status: ReceiverStatusSnapshot
    ): Boolean {
        if (!status.isSessionReady || status.isErrorIdle || !status.isActiveOrPausedState) return false
        val expectedQueue = pending.baselineMediaIds
        if (expectedQueue.isEmpty()) return false
        val expectedCurrentContentId = expectedQueue.getOrNull(pending.startIndex)
        if (expectedCurrentContentId == null) return false
        if (expectedCurrentContentId.isBlank()) return false
        if (status.receiverQueueContentIds != expectedQueue) return false
        if (status.receiverCurrentContentId != expectedCurrentContentId) return false
        if (status.receiverCurrentIndex != pending.startIndex) return false
        if (
            !pending.expectedTitle.isNullOrBlank() &&
            status.receiverCurrentTitle != pending.expectedTitle
        ) return false
        if (status.castPlayerTimelineMediaIds != expectedQueue) return false
        if (status.castPlayerCurrentIndex != pending.startIndex) return false
        // A blank or missing cast player id fails even when the receiver's own current id matched.
        if (
            status.castPlayerCurrentMediaId.isNullOrBlank() ||
            status.castPlayerCurrentMediaId != expectedCurrentContentId
        ) return false
        if (
            !pending.expectedTitle.isNullOrBlank() &&
            status.castPlayerCurrentTitle != pending.expectedTitle
        ) return false
        return true
    }

    /**
     * A pending load is rejected first; without one, an error only prompts a switch back to local
     * while remote owns playback.
     */
    fun onMediaError(): ErrorAction {
        val pending = pendingLoad
        if (pending != null) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            generation++
            return ErrorAction.REJECT_PENDING_LOAD
        }
        return if (ownership == Ownership.CAST_REMOTE) {
            ErrorAction.SWITCHBACK_TO_LOCAL
        } else {
            ErrorAction.NO_OP
        }
    }

    /**
     * Returns true only when it actually aborted. Example: startedAtMs 1000 with nowMs 10000 and a
     * 15000 timeout gives 9000, which is below the limit, so it returns false.
     */
    fun onTimeout(expectedGeneration: Long, nowMs: Long): Boolean {
        val pending = pendingLoad ?: return false
        if (pending.generation != expectedGeneration || expectedGeneration != generation) return false
        if (nowMs - pending.startedAtMs < loadTimeoutMs) return false
        recordAbortedPendingLoad(pending)
        pendingLoad = null
        generation++
        return true
    }

    /**
     * Checks run in a fixed order, and the first failure decides the reason. Ownership and
     * generation mismatches drop the pending load without bumping generation. load_not_confirmed
     * keeps it for a later attempt. A supplied receiverStatus is re-matched as a final guard.
     */
    fun commitOwnership(
        expectedGeneration: Long,
        isSessionReady: Boolean,
        currentLocalMediaIds: List<String>,
        nowMs: Long,
        receiverStatus: ReceiverStatusSnapshot? = null
    ): CommitOutcome {
        val pending = pendingLoad ?: return CommitOutcome.Rejected("no_pending_load")
        val requiredOwnership = when (pending.loadKind) {
            LoadKind.TRANSFER_TO_CAST -> Ownership.LOCAL_EXO
            LoadKind.REPLACE_REMOTE_QUEUE -> Ownership.CAST_REMOTE
        }
        if (ownership != requiredOwnership) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            return CommitOutcome.Rejected(
                if (pending.loadKind == LoadKind.TRANSFER_TO_CAST) "not_local_owner" else "not_cast_owner"
            )
        }
        if (pending.generation != expectedGeneration || expectedGeneration != generation) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            return CommitOutcome.Rejected("stale_generation")
        }
        if (nowMs - pending.startedAtMs >= loadTimeoutMs) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            generation++
            return CommitOutcome.Rejected("load_timeout")
        }
        if (!pending.loadCommandAccepted || !pending.statusConfirmed) {
            return CommitOutcome.Rejected("load_not_confirmed")
        }
        if (
            !isSessionReady ||
            inFlightAddMediaItems > 0 ||
            pending.baselineMutationVersion != localMutationVersion
        ) {
            // When both conditions fail, session_unavailable wins; in-flight adds and version
            // drift both report local_mutation.
            val reason = if (!isSessionReady) "session_unavailable" else "local_mutation"
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            generation++
            return CommitOutcome.Rejected(reason)
        }
        if (
            pending.loadKind == LoadKind.TRANSFER_TO_CAST &&
            currentLocalMediaIds != pending.baselineMediaIds
        ) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            generation++
            return CommitOutcome.Rejected("baseline_queue_changed")
        }
        if (
            receiverStatus != null &&
            !matchesPendingReceiverState(pending, receiverStatus)
        ) {
            recordAbortedPendingLoad(pending)
            pendingLoad = null
            generation++
            return CommitOutcome.Rejected("receiver_state_mismatch")
        }
        // Generation is left unchanged on success, and the aborted-load tracking is discarded
        // because this load became the owner.
        pendingLoad = null
        pendingRemoteCleanup = null
        lastAbortedLoad = null
        suppressRemotePlayResumeAfterFailure = false
        ownership = Ownership.CAST_REMOTE
        return CommitOutcome.Committed(pending)
    }

    /**
     * Returns the target at most once; later calls return null until another abort records one.
     */
    fun consumePendingRemoteCleanup(): RemoteCleanupTarget? {
        val target = pendingRemoteCleanup
        pendingRemoteCleanup = null
        return target
    }

    fun clearAbortedRemoteTracking() {
        pendingRemoteCleanup = null
        lastAbortedLoad = null
    }

    /**
     * With no remote media, stop unless foreign media was present before the load. If the remote
     * ids equal the baseline, always stop. Otherwise stop only when no foreign media existed and
     * the remote id list is empty.
     */
    fun shouldStopRemoteOnCleanup(
        target: RemoteCleanupTarget,
        currentRemoteContentIds: List<String>,
        hasRemoteMedia: Boolean
    ): Boolean {
        if (!hasRemoteMedia) return !target.hadForeignRemoteMedia
        if (currentRemoteContentIds == target.baselineMediaIds) return true
        return !target.hadForeignRemoteMedia && currentRemoteContentIds.isEmpty()
    }

    /**
     * Applies only to a successful late result, under the ownership its load kind required, with
     * no newer pending load and the aborted load's generation. A positive answer clears both
     * trackers, so it fires once.
     */
    fun shouldStopOnLateLoadResult(
        expectedGeneration: Long,
        success: Boolean,
        currentRemoteContentIds: List<String>,
        hasRemoteMedia: Boolean
    ): Boolean {
        val target = lastAbortedLoad ?: return false
        val requiredOwnership = when (target.loadKind) {
            LoadKind.TRANSFER_TO_CAST -> Ownership.LOCAL_EXO
            LoadKind.REPLACE_REMOTE_QUEUE -> Ownership.CAST_REMOTE
        }
        if (!success || ownership != requiredOwnership || pendingLoad != null) return false
        if (target.generation != expectedGeneration) return false
        val shouldStop = shouldStopRemoteOnCleanup(target, currentRemoteContentIds, hasRemoteMedia)
        if (shouldStop) {
            lastAbortedLoad = null
            pendingRemoteCleanup = null
        }
        return shouldStop
    }

    /**
     * Matches by exact content id list rather than generation, and only for an active or paused
     * receiver; a match clears both trackers so the stop is requested once.
     */
    fun shouldStopOnLateReceiverStatus(
        receiverContentIds: List<String>,
        isActiveOrPausedState: Boolean
    ): Boolean {
        val target = lastAbortedLoad ?: return false
        val requiredOwnership = when (target.loadKind) {
            LoadKind.TRANSFER_TO_CAST -> Ownership.LOCAL_EXO
            LoadKind.REPLACE_REMOTE_QUEUE -> Ownership.CAST_REMOTE
        }
        if (
            ownership != requiredOwnership ||
            pendingLoad != null ||
            !isActiveOrPausedState ||
            receiverContentIds.isEmpty()
        ) return false
        if (receiverContentIds != target.baselineMediaIds) return false
        lastAbortedLoad = null
        pendingRemoteCleanup = null
        return true
    }

    /**
     * Overwrites any earlier target, and stores the same instance in both fields.
     */
    private fun recordAbortedPendingLoad(pending: PendingLoad) {
        pendingRemoteCleanup = RemoteCleanupTarget(
            generation = pending.generation,
            baselineMediaIds = pending.baselineMediaIds,
            hadForeignRemoteMedia = pending.hadForeignRemoteMedia,
            loadKind = pending.loadKind
        )
        lastAbortedLoad = pendingRemoteCleanup
    }

    companion object {
        /**
         * Fifteen seconds, applied from registration to every result, status, timeout and commit
         * check.
         */
        const val DEFAULT_LOAD_TIMEOUT_MS = 15_000L
    }
}
