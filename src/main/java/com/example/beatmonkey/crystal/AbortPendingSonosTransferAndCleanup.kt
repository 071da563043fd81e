/*
 * Waits for any earlier cleanup, then aborts the pending Sonos transfer without starting a new
 * one. Afterwards it frees the service's active cleanup slot if that slot still holds this call's
 * deferred.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

suspend fun abortPendingSonosTransferAndCleanup(
    prevCleanup: Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>?,
    service: PlaybackService,
    jobToJoin: Job,
    restorePreviousIntent: Boolean,
    deferredRef: Ref.ObjectRef<Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>>
): SonosTargetTransactionOrchestrator.CleanupBatchResult {
    try {
        // This call's cleanup starts only after the previous one finishes; join also returns when
        // that one failed or was cancelled.
        prevCleanup?.join()
        return service.sonosTargetOrchestrator.executeAbortPendingTransferAndCleanup(
            pendingTransferJob = jobToJoin,
            restorePreviousIntent = restorePreviousIntent,
            beginNextTransfer = false
        )
    } finally {
        // Only clear the active cleanup job if it is still the one started for this call
        val deferred = deferredRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property deferred has not been initialized")
        // The identity check leaves a newer cleanup that a later call registered in place.
        if (service.activeSonosCleanupJob === deferred) {
            service.activeSonosCleanupJob = null
        }
    }
}
