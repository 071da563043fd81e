/*
 * Serializes a Sonos transfer behind earlier work, then hands the snapshot, target and operation
 * token to sonosTargetOrchestrator.executeTransferToSonos.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

internal suspend fun PlaybackService.runTransferToSonos(
    prevJob: Job?,
    cleanupToJoin: Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>?,
    token: SonosOutputOperationGate.OperationToken,
    speaker: SonosDiscoveredSpeaker,
    snapshot: CastTransferPolicy.Snapshot,
    target: SonosTransferCoordinator.PlaybackTarget,
    preservedStagedPlayWhenReady: Boolean
) {
    // Wait for the previous transfer and any pending cleanup before starting.
    prevJob?.join()
    // The previous job is awaited first and the cleanup second. join waits for completion without
    // rethrowing a failure from the awaited work, and the cleanup batch result is ignored here.
    cleanupToJoin?.join()
    // The token is passed through unchanged so the orchestrator can tie this run to its gated
    // operation.
    sonosTargetOrchestrator.executeTransferToSonos(
        operationToken = token,
        speaker = speaker,
        snapshot = snapshot,
        target = target,
        preservedStagedPlayWhenReady = preservedStagedPlayWhenReady
    )
}
