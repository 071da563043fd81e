/*
 * Tracks which target owns playback and guards a handoff to a Sonos speaker that finishes
 * asynchronously. beginTransfer snapshots the local queue and mutation counter under a new
 * generation. Local mutations, add-media calls, timeouts, aborts and ownership changes then
 * invalidate that snapshot. commitSonosOwnership succeeds only if the caller's generation and
 * baseline still match, so callers must keep the generation from the returned PendingTransfer and
 * pass it back. The staged speaker is a separate slot that is cleared whenever a transfer begins,
 * commits or ownership changes.
 */
package com.example.beatmonkey.crystal.sonos

class SonosTransferCoordinator(
    private val transferTimeoutMs: Long = DEFAULT_TRANSFER_TIMEOUT_MS
) {
    companion object {
        const val DEFAULT_TRANSFER_TIMEOUT_MS = 20_000L
    }

    data class PendingTransfer(
        val generation: Long,
        val speaker: SonosDiscoveredSpeaker,
        val baselineMediaIds: List<String>,
        val baselineMutationVersion: Long,
        val startIndex: Int,
        val positionMs: Long,
        val previousLocalPlayWhenReady: Boolean,
        val startedAtMs: Long,
        val sourceTarget: PlaybackTarget,
    )

    /**
     * Bumped on every begin, cancellation and ownership change, so a generation held by an earlier
     * caller fails every later validity check.
     */
    var generation: Long = 0
        private set
    var ownership: PlaybackTarget = PlaybackTarget.LOCAL_EXO
        private set
    var pendingTransfer: PendingTransfer? = null
        private set
    var activeSpeaker: SonosDiscoveredSpeaker? = null
        private set
    var stagedSpeakerOnNextQueue: SonosDiscoveredSpeaker? = null
        private set
    var localMutationVersion: Long = 0L
        private set
    /**
     * Counts overlapping add-media calls, and no transfer can validate while it is above zero.
     */
    var inFlightAddMediaItems = 0
        private set

    fun hasPendingTransfer(): Boolean = pendingTransfer != null
    fun hasStagedSpeaker(): Boolean = stagedSpeakerOnNextQueue != null
    fun hasInFlightAddMediaItems(): Boolean = inFlightAddMediaItems > 0

    fun stageSpeakerForNextQueue(speaker: SonosDiscoveredSpeaker) {
        stagedSpeakerOnNextQueue = speaker
    }

    fun clearStagedSpeaker() {
        stagedSpeakerOnNextQueue = null
    }

    fun onAddMediaItemsStarted() {
        inFlightAddMediaItems += 1
        // Starting an add counts as a local mutation, so it also cancels any pending transfer.
        onLocalStateMutated()
    }

    fun onAddMediaItemsFinished() {
        // Floors at zero so an unmatched finish cannot drive the counter negative.
        if (inFlightAddMediaItems > 0) inFlightAddMediaItems -= 1
    }

    /**
     * Returns true only when a pending transfer was cancelled, and in that case the generation
     * moves on too.
     */
    fun onLocalStateMutated(): Boolean {
        localMutationVersion += 1L
        if (pendingTransfer != null) {
            pendingTransfer = null
            generation += 1L
            return true
        }
        return false
    }

    fun beginTransfer(
        speaker: SonosDiscoveredSpeaker,
        baselineMediaIds: List<String>,
        startIndex: Int,
        positionMs: Long,
        previousLocalPlayWhenReady: Boolean,
        nowMs: Long,
        sourceTarget: PlaybackTarget = ownership,
    ): PendingTransfer {
        generation += 1L
        stagedSpeakerOnNextQueue = null
        val transfer = PendingTransfer(
            generation = generation,
            speaker = speaker,
            baselineMediaIds = baselineMediaIds.toList(),
            baselineMutationVersion = localMutationVersion,
            startIndex = startIndex.coerceIn(0, (baselineMediaIds.size - 1).coerceAtLeast(0)),
            positionMs = positionMs.coerceAtLeast(0L),
            previousLocalPlayWhenReady = previousLocalPlayWhenReady,
            startedAtMs = nowMs,
            sourceTarget = sourceTarget,
        )
        pendingTransfer = transfer
        return transfer
    }

    fun isTransferStillValid(
        expectedGeneration: Long,
        currentLocalMediaIds: List<String>?,
        nowMs: Long,
    ): Boolean {
        val transfer = pendingTransfer ?: return false
        if (transfer.generation != expectedGeneration || generation != expectedGeneration) return false
        // With the default 20,000 ms, a transfer started at 1,000 is rejected once nowMs reaches
        // 21,000.
        if (nowMs - transfer.startedAtMs >= transferTimeoutMs) return false
        if (inFlightAddMediaItems > 0) return false
        if (transfer.baselineMutationVersion != localMutationVersion) return false
        // The local queue is only compared when the transfer started from local playback.
        if (currentLocalMediaIds != null && transfer.sourceTarget == PlaybackTarget.LOCAL_EXO && currentLocalMediaIds != transfer.baselineMediaIds) return false
        return true
    }

    fun commitSonosOwnership(
        expectedGeneration: Long,
        currentLocalMediaIds: List<String>?,
        nowMs: Long,
    ): PendingTransfer? {
        if (!isTransferStillValid(expectedGeneration, currentLocalMediaIds, nowMs)) {
            // A failed commit discards the pending transfer only if it belongs to the caller's
            // generation, so a newer transfer is left untouched.
            pendingTransfer?.takeIf { it.generation == expectedGeneration }?.also {
                pendingTransfer = null
                generation += 1L
            }
            return null
        }
        val transfer = pendingTransfer!!
        pendingTransfer = null
        stagedSpeakerOnNextQueue = null
        ownership = PlaybackTarget.SONOS_REMOTE
        activeSpeaker = transfer.speaker
        return transfer
    }

    fun abortOrFailPendingTransfer(expectedGeneration: Long? = null): PendingTransfer? {
        val transfer = pendingTransfer ?: return null
        // When a generation is given and differs, the pending transfer stays in place and null is
        // returned.
        if (expectedGeneration != null && transfer.generation != expectedGeneration) return null
        pendingTransfer = null
        generation += 1L
        return transfer
    }

    fun markExternalTargetOwnership(target: PlaybackTarget) {
        pendingTransfer = null
        stagedSpeakerOnNextQueue = null
        generation += 1L
        ownership = target
        // For SONOS_REMOTE the previous activeSpeaker is kept, because this method takes no
        // speaker.
        if (target != PlaybackTarget.SONOS_REMOTE) {
            activeSpeaker = null
        }
    }

    fun resetToLocal(): Long {
        pendingTransfer = null
        stagedSpeakerOnNextQueue = null
        generation += 1L
        ownership = PlaybackTarget.LOCAL_EXO
        activeSpeaker = null
        // The new generation is returned, so the caller can hold it as the current baseline.
        return generation
    }

    enum class PlaybackTarget {
        LOCAL_EXO,
        CAST_REMOTE,
        SONOS_REMOTE,
    }
}
