/*
 * Waits for an earlier job and cleanup batch to end, then starts the orchestrator's Sonos-to-Cast
 * disconnect with the token and prior snapshot.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

internal suspend fun PlaybackService.switchSonosToCastTask(
    jobToJoin: Job?,
    cleanupToJoin: Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>?,
    token: SonosOutputOperationGate.OperationToken,
    prevSnapshot: CastTransferPolicy.Snapshot
) {
    jobToJoin?.join()
    // join only waits and does not rethrow a failure, so the disconnect still runs if cleanup
    // failed; the batch result is discarded.
    cleanupToJoin?.join()
    sonosTargetOrchestrator.executeDisconnectToCast(token, prevSnapshot)
}
