/*
 * Finishes a speaker switch: on an unclean finish it cleans up the side-effect journal and, when
 * the gate's completion returns true, restores local staging and volume.
 */
package com.example.beatmonkey.crystal.sonos

import kotlin.jvm.internal.Ref

internal suspend fun speakerSwitchAtoBCompletion(
    orchestrator: SonosTargetTransactionOrchestrator,
    journal: SonosTargetTransactionOrchestrator.OperationSideEffectJournal,
    didCompleteCleanly: Ref.BooleanRef,
    token: SonosOutputOperationGate.OperationToken,
) {
    if (!didCompleteCleanly.element) {
        orchestrator.cleanupOperationJournal(journal)
    }
    // The gate call is evaluated first, so the token is always completed, even after a clean
    // finish.
    if (orchestrator.gate.complete(token) && !didCompleteCleanly.element) {
        orchestrator.host.clearLocalStagingAndRestoreVolume()
        if (!orchestrator.host.isSonosTargetActive()) {
            orchestrator.host.publishManagerState(
                false,
                false,
                null,
            )
        }
    }
}
