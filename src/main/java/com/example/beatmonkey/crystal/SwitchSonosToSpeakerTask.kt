/*
 * Runs the orchestrator's A-to-B speaker switch once the previous job and pending cleanup have
 * completed, passing on the token, target speaker and prior snapshot.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

internal suspend fun PlaybackService.switchSonosToSpeakerTask(
    prevJob: Job?,
    cleanupToJoin: Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>?,
    token: SonosOutputOperationGate.OperationToken,
    targetSpeaker: SonosDiscoveredSpeaker,
    prevSonosSnapshot: CastTransferPolicy.Snapshot
) {
    // join returns even if prevJob was cancelled or failed; it throws only if this coroutine is
    // itself cancelled.
    prevJob?.join()
    cleanupToJoin?.join()
    sonosTargetOrchestrator.executeSpeakerSwitchAtoB(token, targetSpeaker, prevSonosSnapshot)
}
