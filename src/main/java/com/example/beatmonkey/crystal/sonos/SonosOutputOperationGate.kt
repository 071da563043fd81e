/*
 * Serializes Sonos output operations so at most one is active, using numbered tokens that async
 * work presents later to check it still owns the output. A caller gets a token from tryAcquire,
 * checks isCurrent before publishing results, and hands the token back through complete.
 * Supersede, invalidation and lifecycle calls replace or clear the active token, so older tokens
 * fail both isCurrent and complete. All state sits behind one lock, so every public method can be
 * called from any thread.
 */
package com.example.beatmonkey.crystal.sonos

/**
 * Lifecycle gate for async Sonos output work.
 *
 * Each operation owns a token; a token is only current while it is the active,
 * non-invalidated operation (see [isCurrent]).
 *
 * [tryAcquire] returns a typed result so callers can distinguish:
 *  - Disconnect in progress
 *  - Operation in progress
 *  - Invalidated for lifecycle
 */
class SonosOutputOperationGate {

    /**
     * isDisconnect decides whether a running operation can be superseded or force-invalidated; the
     * cleanup retry counts as a disconnect, so it is protected the same way.
     */
    enum class OperationKind(val isDisconnect: Boolean) {
        TRANSFER_TO_SONOS(false),
        SWITCH_SPEAKER(false),
        DISCONNECT_TO_LOCAL(isDisconnect = true),
        DISCONNECT_TO_CAST(isDisconnect = true),
        RETRY_UNCERTAIN_CLEANUP(isDisconnect = true)
    }

    /**
     * Reason a [tryAcquire] call was rejected.
     */
    enum class RejectionReason {
        /** A disconnect operation is currently running. */
        DISCONNECT_IN_PROGRESS,
        /** A non-disconnect operation is running and supersede was not allowed. */
        OPERATION_IN_PROGRESS,
        /** The gate is invalidated for lifecycle; no new operations allowed. */
        LIFECYCLE_INVALIDATED
    }

    /**
     * Only id is compared in isCurrent and complete, so kind and targetSpeakerUuid are descriptive
     * and two tokens with the same id are treated as the same operation.
     */
    data class OperationToken(
        val id: Long,
        val kind: OperationKind,
        val targetSpeakerUuid: String? = null
    )

    sealed class AcquireResult {
        data class Acquired(val token: OperationToken) : AcquireResult()
        /**
         * activeKind is null only for LIFECYCLE_INVALIDATED; the other reasons report the kind
         * that blocked the request.
         */
        data class Rejected(
            val reason: RejectionReason,
            val activeKind: OperationKind?
        ) : AcquireResult()
    }

    private val lock = Any()
    /**
     * Incremented before each new token, so the first token gets id 1, and bumped again on
     * invalidation or reset.
     */
    private var nextTokenId = 0L
    private var activeOperation: OperationToken? = null
    /**
     * Once set, it blocks acquisition and makes every token non-current until
     * resetForServiceCreate clears it.
     */
    private var lifecycleInvalidated = false

    /**
     * Attempt to acquire the operation gate.
     *
     * @param kind            The type of operation being requested.
     * @param targetSpeakerUuid Target speaker (null for non-targeted operations).
     * @param supersedeNonDisconnect If true, a non-disconnect operation may be forcibly
     *        superseded by this one. Disconnect operations can never be superseded.
     * @return [AcquireResult.Acquired] with a token, or [AcquireResult.Rejected] with a reason.
     */
    fun tryAcquire(
        kind: OperationKind,
        targetSpeakerUuid: String? = null,
        supersedeNonDisconnect: Boolean = false
    ): AcquireResult = synchronized(lock) {
        // Checked before the active operation, so a lifecycle-invalidated gate reports that reason
        // even when other rejections would also apply.
        if (lifecycleInvalidated) {
            return AcquireResult.Rejected(
                RejectionReason.LIFECYCLE_INVALIDATED,
                activeKind = null
            )
        }

        val current = activeOperation
        if (current != null) {
            // Disconnect operations cannot be superseded
            if (current.kind.isDisconnect) {
                return AcquireResult.Rejected(
                    RejectionReason.DISCONNECT_IN_PROGRESS,
                    activeKind = current.kind
                )
            }
            // Non-disconnect operations can be superseded if the caller explicitly allows it
            if (!supersedeNonDisconnect) {
                return AcquireResult.Rejected(
                    RejectionReason.OPERATION_IN_PROGRESS,
                    activeKind = current.kind
                )
            }
        }

        // When superseding, the previous holder is not notified. For example, if TRANSFER_TO_SONOS
        // holds id 3 and SWITCH_SPEAKER supersedes with id 4, the old holder sees isCurrent(3)
        // false and complete(3) false.
        val token = OperationToken(
            id = ++nextTokenId,
            kind = kind,
            targetSpeakerUuid = targetSpeakerUuid
        )
        activeOperation = token
        AcquireResult.Acquired(token)
    }

    /**
     * A null token, an idle gate, or any lifecycle invalidation all yield false, regardless of the
     * id.
     */
    fun isCurrent(token: OperationToken?): Boolean = synchronized(lock) {
        val current = activeOperation
        token != null &&
            !lifecycleInvalidated &&
            current != null &&
            current.id == token.id
    }

    fun isBusy(): Boolean = synchronized(lock) { activeOperation != null }

    /** Property forms of [isBusy] and [isDisconnecting], as most callers read them. */
    val isBusy: Boolean
        @JvmName("isBusyNow") get() = isBusy()
    val isDisconnecting: Boolean
        @JvmName("isDisconnectingNow") get() = isDisconnecting()

    fun isDisconnecting(): Boolean = synchronized(lock) {
        activeOperation?.kind?.isDisconnect == true
    }

    /** The kind of the currently active operation, or null if idle. */
    fun activeKind(): OperationKind? = synchronized(lock) { activeOperation?.kind }

    /** The token for the currently active operation, or null if idle. */
    fun activeToken(): OperationToken? = synchronized(lock) { activeOperation }

    fun activeTargetSpeakerUuid(): String? = synchronized(lock) { activeOperation?.targetSpeakerUuid }

    /**
     * True for any active operation, disconnect or not, so the monitor stays suppressed until
     * complete or an invalidation clears the slot.
     */
    fun shouldSuppressStateMonitor(): Boolean = isBusy()

    fun complete(token: OperationToken): Boolean = synchronized(lock) {
        val current = activeOperation
        // Stale tokens return false and leave the newer active operation untouched, so a late
        // completion cannot release someone else's slot.
        if (current?.id != token.id) return false
        activeOperation = null
        true
    }

    /**
     * Forcibly invalidate any active non-disconnect operation, incrementing the token ID so
     * stale callbacks cannot publish state. Disconnect operations are never force-cancelled.
     *
     * @return The invalidated token, or null if nothing was active or the active op is a disconnect.
     */
    fun invalidateNonDisconnectOperation(): OperationToken? = synchronized(lock) {
        // Unlike invalidateForLifecycle, this leaves new acquisitions allowed.
        val current = activeOperation ?: return null
        if (current.kind.isDisconnect) return null
        activeOperation = null
        // Increment token ID so any in-flight callback holding the old token becomes stale
        nextTokenId++
        current
    }

    /**
     * Mark the gate as invalidated for lifecycle reasons.
     * After this, no new operations can be acquired until [resetForServiceCreate] is called.
     * Stale callbacks holding old tokens will be ignored by [isCurrent].
     */
    fun invalidateForLifecycle() {
        synchronized(lock) {
            // Disconnect operations are cleared here too, unlike invalidateNonDisconnectOperation.
            lifecycleInvalidated = true
            activeOperation = null
            nextTokenId++
        }
    }

    /**
     * Reset the gate for a new service creation. Clears any lifecycle invalidation so
     * fresh operations can be acquired.
     */
    fun resetForServiceCreate() {
        synchronized(lock) {
            // Any token issued before this call, including one still running, is no longer current
            // and cannot complete.
            lifecycleInvalidated = false
            activeOperation = null
            nextTokenId++
        }
    }
}
