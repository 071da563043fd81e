/*
 * Waits for a batch cleanup of Sonos targets to finish. The current queue moves to the staged
 * speaker only if every target confirmed stopped or paused and no other remote operation is active
 * or pending.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import kotlinx.coroutines.Deferred

internal suspend fun PlaybackService.afterSonosCleanup(
    cleanupDeferred: Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>,
    stagedSpeaker: SonosDiscoveredSpeaker
) {
    val cleanupResult = cleanupDeferred.await()
    if (!cleanupResult.allConfirmedStoppedOrPaused) return

    if (
        sonosEngine.hasUncertainRemoteCleanup() ||
        isRemoteTargetActive() ||
        sonosOperationGate.isDisconnecting() ||
        sonosCoordinator.hasPendingTransfer() ||
        sonosCoordinator.hasInFlightAddMediaItems()
    ) {
        return
    }

    // An empty player queue leaves nothing to transfer, so the speaker is not staged either.
    if (exoPlayer.mediaItemCount > 0) {
        sonosCoordinator.stageSpeakerForNextQueue(stagedSpeaker)
        transferToSonos(stagedSpeaker)
    }
}
