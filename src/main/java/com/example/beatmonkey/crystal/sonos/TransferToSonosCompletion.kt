/*
 * Finishes a transfer to Sonos: without a commit it cleans up the journal and, when the gate's
 * completion returns true and no stage was deferred, rolls back local state and the pending
 * transfer.
 */
package com.example.beatmonkey.crystal.sonos

import kotlin.jvm.internal.Ref

internal suspend fun transferToSonosCompletion(
    orchestrator: SonosTargetTransactionOrchestrator,
    journal: SonosTargetTransactionOrchestrator.OperationSideEffectJournal,
    didCommit: Ref.BooleanRef,
    token: SonosOutputOperationGate.OperationToken,
    didDeferStage: Ref.BooleanRef,
    pendingGeneration: Ref.ObjectRef<Long?>,
) {
    if (!didCommit.element) {
        orchestrator.cleanupOperationJournal(journal)
    }
    // The gate call is evaluated first, so the token is always completed; a deferred stage skips
    // the rollback below.
    if (orchestrator.gate.complete(token) && !didCommit.element && !didDeferStage.element) {
        orchestrator.host.clearLocalStagingAndRestoreVolume()
        orchestrator.coordinator.abortOrFailPendingTransfer(pendingGeneration.element)
        if (!orchestrator.host.isSonosTargetActive() &&
            !orchestrator.coordinator.hasStagedSpeaker()
        ) {
            orchestrator.host.publishManagerState(
                false,
                false,
                null,
            )
        }
    }
}
