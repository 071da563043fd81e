package com.example.beatmonkey.crystal.sonos

/** Completes the retry operation if its token still owns the gate. */
internal suspend fun retryUncertainCleanup(
    orchestrator: SonosTargetTransactionOrchestrator,
    token: SonosOutputOperationGate.OperationToken,
): Boolean = orchestrator.gate.complete(token)
