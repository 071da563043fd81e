/*
 * Only when gate.complete(token) returns true and didCompleteCleanly is still false does it reset
 * the coordinator and move playback to the Exo player. It then clears the switchback plan and
 * Sonos snapshot before publishing state.
 */
package com.example.beatmonkey.crystal.sonos

import kotlin.jvm.internal.Ref

/** Completes a fresh local switch-back when the controller still owns the operation. */
internal suspend fun disconnectToLocal(
    orchestrator: SonosTargetTransactionOrchestrator,
    token: SonosOutputOperationGate.OperationToken,
    didCompleteCleanly: Ref.BooleanRef,
) {
    if (!orchestrator.gate.complete(token)) return
    if (didCompleteCleanly.element) return
    orchestrator.coordinator.resetToLocal()
    orchestrator.host.switchActivePlayerToExo()
    orchestrator.host.applyLocalSwitchbackPlan(null)
    orchestrator.host.updateLastActiveSonosSnapshot(null)
    orchestrator.host.publishManagerState(
        active = false,
        connecting = false,
        speaker = null,
    )
}
