/*
 * Defines what the app supplies to a Sonos target transaction: a clock and logging, error
 * reporting, playback snapshots from Sonos and the local player, and commands that move the active
 * player between local playback, Sonos and Cast. Transfer preparation is suspendable and checks a
 * generation predicate. Several members have no-op or null defaults, so a host overrides only the
 * hooks it needs.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.cast.CastTransferPolicy

interface SonosTargetTransactionHost {
    fun clockMs(): Long
    fun log(message: String)

    fun clearError()
    fun reportError(message: String)
    fun safeErrorMessage(error: Throwable): String

    /**
     * By default the retry outcome is ignored, and the message may be null.
     */
    fun onUncertainCleanupRetryFinished(
        outcome: SonosTargetTransactionOrchestrator.UncertainRetryOutcome,
        message: String?
    ) = Unit

    fun updateLastActiveSonosSnapshot(snapshot: CastTransferPolicy.Snapshot?)

    fun captureSonosAdapterSnapshot(): CastTransferPolicy.Snapshot?

    fun pauseLocalSourceForSonosTransfer() {}

    fun onTlsPinningError(speaker: SonosDiscoveredSpeaker)

    fun onTransferCommittedDiagnostics() {}

    fun onTransferRestartRequired(speaker: SonosDiscoveredSpeaker) {}

    fun stageSpeakerForNextQueue(speaker: SonosDiscoveredSpeaker) {}

    fun clearLocalStagingAndRestoreVolume()

    /**
     * Volume and mute default to null, so connection state can be published without audio levels.
     */
    fun publishManagerState(
        active: Boolean,
        connecting: Boolean,
        speaker: SonosDiscoveredSpeaker?,
        volume: Int? = null,
        isMuted: Boolean? = null
    )

    fun isCastSessionReady(): Boolean
    fun isCastTargetActive(): Boolean
    fun isSonosTargetActive(): Boolean

    /**
     * These defaults report no local snapshot, no media ids and no pending additions, so a host
     * without local player state needs no overrides.
     */
    fun captureLocalExoSnapshot(): CastTransferPolicy.Snapshot? = null
    fun currentLocalMediaIds(): List<String>? = null
    fun hasInFlightAddMediaItems(): Boolean = false

    fun resolveLocalUri(item: CastTransferPolicy.QueueItem): String?

    /** Returns null when the transfer must not proceed. */
    suspend fun prepareTransferToSonos(
        snapshot: CastTransferPolicy.Snapshot,
        generation: Long,
        isGenerationActive: (Long) -> Boolean
    ): SonosTransferPolicy.TransferPreparation?

    fun switchActivePlayerToSonos(
        speaker: SonosDiscoveredSpeaker,
        resolvedItems: List<SonosTransferPolicy.ResolvedQueueItem>,
        startIndex: Int,
        positionMs: Long,
        playWhenReady: Boolean
    )

    fun switchActivePlayerToExo()

    fun applyLocalSwitchbackPlan(plan: SonosTransferPolicy.LocalSwitchbackPlan?)

    fun handoffToCastAfterDisconnect(
        plan: SonosTransferPolicy.LocalSwitchbackPlan?,
        remoteConfirmedStoppedOrPaused: Boolean
    )
}
