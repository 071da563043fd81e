/*
 * Completes the gate operation for the token first, then pauses the local source only when the
 * operation did not finish and no Sonos target is active.
 */
package com.example.beatmonkey.crystal.sonos

import kotlin.jvm.internal.Ref

internal class AbortPendingAndHandoffToCastAction(
    private val orchestrator: SonosTargetTransactionOrchestrator,
    private val token: SonosOutputOperationGate.OperationToken,
    private val didComplete: Ref.BooleanRef
) {
    suspend operator fun invoke() {
        orchestrator.gate.complete(token)
        if (!didComplete.element && !orchestrator.host.isSonosTargetActive()) {
            orchestrator.host.pauseLocalSourceForSonosTransfer()
        }
    }
}
