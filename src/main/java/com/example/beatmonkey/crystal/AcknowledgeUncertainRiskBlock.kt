/*
 * Runs the acknowledge-risk step for a set of expected remote side-effect records, using the gate
 * token taken from an acquire result. It then resets the shared uncertain-retrying flag in
 * SonosManager whatever the outcome.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine

import kotlinx.coroutines.CoroutineScope

/**
 * Executes the Acknowledge Risk step through the Sonos target orchestrator
 * using the token of an already acquired gate, and always clears the
 * uncertain-retrying flag afterwards.
 */
internal class AcknowledgeUncertainRiskBlock(
    private val service: PlaybackService,
    private val acquire: SonosOutputOperationGate.AcquireResult,
    private val expected: Set<SonosPlaybackEngine.RemoteSideEffectRecord>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // The caller must pass an Acquired result. Any other variant makes this cast throw,
            // and that throw still reaches the finally block.
            val gateToken = (acquire as SonosOutputOperationGate.AcquireResult.Acquired).token
            service.sonosTargetOrchestrator.executeAcknowledgeUncertainRisk(gateToken, expected)
        } finally {
            SonosManager.setUncertainRetrying(false)
        }
    }
}
