/*
 * Runs an ordered teardown: it can invalidate the gate's operation, then cancels and awaits the
 * transfer and drops the pending transfer and staged speaker. It forces journal cleanup only when
 * remote playback may remain. Whether that stop is confirmed decides if local playback is paused
 * and an error reported, and both are returned.
 */
package com.example.beatmonkey.crystal.sonos

import kotlinx.coroutines.Job

/** Aborts an in-flight transfer, clears staging, and converges unresolved remote-stop journals. */
internal suspend fun abortPendingTransferAndCleanup(
    invalidateGate: Boolean, orchestrator: SonosTargetTransactionOrchestrator,
    transferJob: Job?, restorePreviousIntent: Boolean,
): SonosTargetTransactionOrchestrator.CleanupBatchResult {
    if (invalidateGate) orchestrator.gate.invalidateNonDisconnectOperation()
    // Joining after cancel waits until the transfer coroutine has ended, so none of its steps run
    // after the staging is cleared below.
    transferJob?.let { it.cancel(); it.join() }
    orchestrator.coordinator.abortOrFailPendingTransfer()
    orchestrator.coordinator.clearStagedSpeaker()
    orchestrator.host.clearLocalStagingAndRestoreVolume()
    // With no journal and no speaker the list stays empty, and all() on an empty list is true.
    val cleanup = if (!orchestrator.engine.hasUnresolvedRemoteJournal() && orchestrator.engine.state.value.speaker == null) {
        emptyList()
    } else orchestrator.engine.cleanupAllUnresolvedJournals(force = true)
    // Every result must confirm the stop, and no uncertain cleanup may remain.
    val stopConfirmed = cleanup.all { result -> result.remoteConfirmedStoppedOrPaused } &&
        !orchestrator.engine.hasUncertainRemoteCleanup()
    if (!stopConfirmed || restorePreviousIntent) orchestrator.host.pauseLocalSourceForSonosTransfer()
    if (!stopConfirmed) {
        orchestrator.host.reportError("Sonos stoppen niet bevestigd; lokaal gepauzeerd om dubbele audio te voorkomen")
    }
    if (!orchestrator.host.isSonosTargetActive() && !orchestrator.gate.isDisconnecting) {
        orchestrator.host.publishManagerState(
            active = false, connecting = false, speaker = null)
    }
    return SonosTargetTransactionOrchestrator.CleanupBatchResult(cleanup, stopConfirmed)
}
