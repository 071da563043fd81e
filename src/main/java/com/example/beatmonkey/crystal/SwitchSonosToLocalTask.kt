/*
 * Waits for an earlier job and cleanup batch to finish, then passes the token, switchback
 * behavior, snapshot, warning text and prior Sonos state to the orchestrator's disconnect-to-local
 * step.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

internal suspend fun PlaybackService.switchSonosToLocalTask(
    jobToJoin: Job?,
    cleanupToJoin: Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>?,
    token: SonosOutputOperationGate.OperationToken,
    behavior: CastTransferPolicy.SwitchbackBehavior,
    prevSnapshot: CastTransferPolicy.Snapshot,
    userWarning: String,
    wasSonosActive: Boolean
) {
    // A null job or cleanup skips its wait; both joins finish in this order before the disconnect
    // begins.
    jobToJoin?.join()
    cleanupToJoin?.join()
    sonosTargetOrchestrator.executeDisconnectToLocal(
        token,
        behavior,
        prevSnapshot,
        userWarning,
        wasSonosActive
    )
}
