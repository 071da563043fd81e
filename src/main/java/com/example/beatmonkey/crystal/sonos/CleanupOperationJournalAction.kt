/*
 * Runs one cleanup batch. It walks the journal's pending targets, asks the engine to clean each
 * one up, and writes back to the journal whether that speaker is confirmed stopped or paused, or
 * still uncertain. When alsoCleanupEngineUnresolved is set, it then sweeps the engine's own
 * unresolved remote journals for coordinators the first loop did not cover. Every engine failure
 * is caught and turned into an unconfirmed result, so one bad speaker never stops the rest of the
 * batch. The batch counts as fully stopped only when every result is confirmed and the engine
 * reports no uncertain cleanup left.
 */
package com.example.beatmonkey.crystal.sonos

internal class CleanupOperationJournalAction(
    private val journal: SonosTargetTransactionOrchestrator.OperationSideEffectJournal,
    private val alsoCleanupEngineUnresolved: Boolean,
    private val orchestrator: SonosTargetTransactionOrchestrator
) {
    suspend operator fun invoke(): SonosTargetTransactionOrchestrator.CleanupBatchResult {
        val results = mutableListOf<SonosPlaybackEngine.RemoteCleanupResult>()
        val targets = journal.pendingCleanupTargets()
        for (target in targets) {
            val result = try {
                // The outcome is decided only by remoteConfirmedStoppedOrPaused. Any other result
                // leaves the speaker marked uncertain together with its error.
                orchestrator.engine.cleanupIfUnresolved(target.speaker, target.stopOnCleanup)
            } catch (e: Throwable) {
                failedCleanupResult(target.speaker, e, target.mayHavePlayed)
            }
            if (result.remoteConfirmedStoppedOrPaused) {
                journal.markConfirmedStoppedOrPaused(target.speaker)
            } else {
                journal.markUncertain(target.speaker, result.error)
            }
            results.add(result)
        }
        if (alsoCleanupEngineUnresolved) {
            // Filtering by coordinator stops a speaker from being cleaned twice. For example, if
            // the journal covered coordinators A and B and the engine reports A and C as
            // unresolved, only C is swept.
            val targetCoordinatorIds = targets.map { it.speaker.coordinatorUuid }.toSet()
            for (remote in orchestrator.engine.unresolvedRemoteJournals()
                .filterNot { it.speaker.coordinatorUuid in targetCoordinatorIds }
            ) {
                // A cleanup already attempted on cancel that stayed uncertain is reported without retrying.
                val result = if (
                    remote.cleanupStatus == SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN &&
                    remote.cleanupAttemptedOnCancel
                ) {
                    SonosPlaybackEngine.RemoteCleanupResult(
                        speaker = remote.speaker,
                        preKeepWarmSnapshot = SonosPlaybackEngine.SonosDisconnectSnapshot(
                            speaker = remote.speaker,
                            items = remote.items,
                            currentIndex = remote.currentIndex,
                            positionMs = remote.positionMs,
                            playWhenReadyIntent = remote.playWhenReadyIntent,
                            mayHavePlayed = remote.mayHavePlayed
                        ),
                        remoteConfirmedStoppedOrPaused = false,
                        mayHavePlayed = remote.mayHavePlayed,
                        error = remote.lastError
                    )
                } else {
                    try {
                        // A retried engine journal is always cleaned with stopOnCleanup forced to
                        // true, whatever setting the original target used.
                        orchestrator.engine.cleanupJournalTarget(
                            record = remote,
                            stopOnCleanup = true
                        )
                    } catch (e: Throwable) {
                        failedCleanupResult(remote.speaker, e, remote.mayHavePlayed)
                    }
                }
                results.add(result)
            }
        }
        return SonosTargetTransactionOrchestrator.CleanupBatchResult(
            results = results,
            allRemoteConfirmedStoppedOrPaused = results.all { it.remoteConfirmedStoppedOrPaused } &&
                !orchestrator.engine.hasUncertainRemoteCleanup()
        )
    }

    private fun failedCleanupResult(
        speaker: SonosDiscoveredSpeaker,
        error: Throwable,
        mayHavePlayed: Boolean
    ): SonosPlaybackEngine.RemoteCleanupResult {
        return SonosPlaybackEngine.RemoteCleanupResult(
            speaker = speaker,
            preKeepWarmSnapshot = orchestrator.engine.captureSnapshot(),
            remoteConfirmedStoppedOrPaused = false,
            mayHavePlayed = mayHavePlayed,
            error = (error as? SonosTransportException)?.error
                ?: SonosTransportError.NetworkError(orchestrator.host.safeErrorMessage(error))
        )
    }
}
