/*
 * Runs the retry-cleanup step with a gate token the caller already holds, then resets the shared
 * uncertain-retrying flag in SonosManager.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate

import kotlinx.coroutines.CoroutineScope

/**
 * Executes the Retry Uncertain Cleanup step through the Sonos target
 * orchestrator using an already acquired gate token, and always clears the
 * uncertain-retrying flag afterwards.
 */
internal class RetryUncertainCleanupBlock(
    private val service: PlaybackService,
    private val gateToken: SonosOutputOperationGate.OperationToken
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            service.sonosTargetOrchestrator.executeRetryUncertainCleanup(gateToken)
        } finally {
            // Resetting in finally means a throw or cancellation from the orchestrator still
            // leaves the flag false.
            SonosManager.setUncertainRetrying(false)
        }
    }
}
