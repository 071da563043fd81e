package com.example.beatmonkey.crystal.sonos

/** Acknowledges an uncertain cleanup if it remains the current controller operation. */
internal suspend fun acknowledgeUncertainRisk(
    orchestrator: SonosTargetTransactionOrchestrator,
    token: SonosOutputOperationGate.OperationToken,
): Boolean = orchestrator.gate.complete(token)
