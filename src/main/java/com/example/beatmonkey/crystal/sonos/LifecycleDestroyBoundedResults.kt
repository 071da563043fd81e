/*
 * Joins the transfer, disconnect and cleanup jobs in that order. It then runs forced journal
 * cleanup if a remote journal is unresolved or a speaker is set, and otherwise returns an empty
 * list.
 */
package com.example.beatmonkey.crystal.sonos

import kotlinx.coroutines.Job

/** Waits for active controller work, then performs forced stop convergence when needed. */
internal suspend fun lifecycleDestroyBoundedResults(
    transferJob: Job?, disconnectJob: Job?, cleanupJob: Job?,
    orchestrator: SonosTargetTransactionOrchestrator,
): List<SonosPlaybackEngine.RemoteCleanupResult> {
    transferJob?.join()
    disconnectJob?.join()
    cleanupJob?.join()
    val shouldForceStop = orchestrator.engine.hasUnresolvedRemoteJournal() ||
        orchestrator.engine.state.value.speaker != null
    return if (shouldForceStop) orchestrator.engine.cleanupAllUnresolvedJournals(force = true) else emptyList()
}
