/*
 * Cleans up a single speaker through the engine, with teardown and handoff consumption turned on.
 * It then marks the journal for that speaker as confirmed stopped or paused, or as uncertain,
 * based on the result. A thrown error becomes an unconfirmed result, so the journal always gets
 * exactly one mark for this speaker.
 */
package com.example.beatmonkey.crystal.sonos

internal class CleanupSingleJournalTargetAction(
    private val journal: SonosTargetTransactionOrchestrator.OperationSideEffectJournal,
    private val speaker: SonosDiscoveredSpeaker,
    private val orchestrator: SonosTargetTransactionOrchestrator,
    private val stopRemote: Boolean
) {
    suspend operator fun invoke(): SonosPlaybackEngine.RemoteCleanupResult {
        val result = try {
            orchestrator.engine.cleanupSpeakerByTarget(
                targetRoom = speaker,
                stopRemote = stopRemote,
                teardownAfterCleanup = true,
                consumeHandoff = true
            )
        } catch (e: Throwable) {
            SonosPlaybackEngine.RemoteCleanupResult(
                speaker = speaker,
                preKeepWarmSnapshot = orchestrator.engine.captureSnapshot(),
                remoteConfirmedStoppedOrPaused = false,
                mayHavePlayed = true,
                error = (e as? SonosTransportException)?.error
                    ?: SonosTransportError.NetworkError(orchestrator.host.safeErrorMessage(e))
            )
        }
        if (result.remoteConfirmedStoppedOrPaused) {
            journal.markConfirmedStoppedOrPaused(speaker)
        } else {
            journal.markUncertain(speaker, result.error)
        }
        return result
    }
}
