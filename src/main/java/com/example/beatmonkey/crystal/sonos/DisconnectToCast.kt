/*
 * When the gate accepts the token's completion and the run was not clean, it resets the
 * coordinator to local, switches to the Exo player and publishes cleared state.
 */
package com.example.beatmonkey.crystal.sonos

import kotlin.jvm.internal.Ref

/** Falls back to local playback when the operation still owns the gate but did not complete cleanly. */
internal suspend fun disconnectToCast(
    orchestrator: SonosTargetTransactionOrchestrator,
    token: SonosOutputOperationGate.OperationToken,
    didCompleteCleanly: Ref.BooleanRef,
) {
    if (!orchestrator.gate.complete(token)) return
    // A clean run has still completed the gate above.
    if (didCompleteCleanly.element) return
    orchestrator.coordinator.resetToLocal()
    orchestrator.host.switchActivePlayerToExo()
    orchestrator.host.applyLocalSwitchbackPlan(null)
    orchestrator.host.updateLastActiveSonosSnapshot(null)
    orchestrator.host.publishManagerState(
        active = false, connecting = false, speaker = null,
    )
}
