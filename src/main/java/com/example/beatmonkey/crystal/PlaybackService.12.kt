/*
 * Routes playback between the local ExoPlayer and Sonos or Cast outputs, running each hand-off as
 * a coroutine on a main-thread supervisor scope. Every entry point first takes a generation token
 * from the Sonos operation gate. It then detaches and cancels the previous transfer job and
 * captures the current cleanup deferred. The launched coroutine waits for both before calling the
 * engine. Results are applied only while the token is still current, and the token is always
 * completed in a finally block, so a newer request supersedes an older one without the two running
 * engine calls at once.
 */
package com.example.beatmonkey.crystal

import androidx.annotation.OptIn
import androidx.media3.cast.CastPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker
import com.example.beatmonkey.crystal.sonos.SonosDisconnectResult
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosRemotePlayIntentController
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator.CleanupBatchResult
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import com.example.beatmonkey.crystal.util.DebugLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {

    /**
     * Set outside this code; the abort path checks isInitialized before touching it, while the
     * transfer path reads it directly and so needs it initialized first.
     */
    internal lateinit var exoPlayer: ExoPlayer

    /**
     * Read as the source snapshot when switching speakers or handing over to Cast, and by the
     * local switchback only when a Sonos target is active.
     */
    private var lastActiveSonosSnapshot: CastTransferPolicy.Snapshot? = null
    /**
     * True only while the abort path writes playWhenReady = false, so that single pause can be
     * told apart from other changes.
     */
    internal var isPausingSourceForSonosCommit = false
    /**
     * Coroutine scope for Sonos operations
     * SupervisorJob ensures one failure doesn't cancel others
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * At most one transfer is tracked; each new operation takes it, nulls the field, cancels it,
     * and then joins it inside its own coroutine.
     */
    private var sonosTransferJob: Job? = null
    /**
     * Assigned by the local and Cast switchbacks; the transfer paths neither cancel nor join it.
     */
    private var sonosDisconnectJob: Job? = null
    /**
     * The latest cleanup deferred; each new abort awaits the previous one first, so cleanups run
     * one after another rather than overlapping.
     */
    internal var activeSonosCleanupJob: Deferred<CleanupBatchResult>? = null
    internal lateinit var sonosEngine: SonosPlaybackEngine
    internal val sonosCoordinator = SonosTransferCoordinator()
    internal val sonosOperationGate = SonosOutputOperationGate()
    private val stagingVolumePolicy = PlaybackStagingVolumePolicy()
    internal lateinit var sonosIntentController: SonosRemotePlayIntentController

    /**
     * Invalidates the gate's current non-disconnect operation, stops the pending transfer and
     * staging at once, and returns a deferred that performs the remote cleanup only after earlier
     * cleanup and the cancelled transfer have finished.
     */
    private fun enqueueAbortPendingSonosTransfer(restorePreviousIntent: Boolean): Deferred<CleanupBatchResult> {
        sonosOperationGate.invalidateNonDisconnectOperation()
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        val transferJob = sonosTransferJob
        sonosTransferJob = null
        transferJob?.cancel()
        // Captured before this call replaces activeSonosCleanupJob, so the new cleanup chains onto
        // the old one instead of losing it.
        val previousCleanup = activeSonosCleanupJob
        sonosCoordinator.clearStagedSpeaker()
        clearSonosStagingAndRestoreLocalVolume()
        // Only when the caller asks and no remote target is active is the local player paused;
        // with a remote target active the local player is left alone.
        if (restorePreviousIntent && !isRemoteTargetActive()) {
            if (::exoPlayer.isInitialized) {
                isPausingSourceForSonosCommit = true
                // The finally resets the flag even if the playWhenReady write throws, so it cannot
                // stay set.
                try {
                    exoPlayer.playWhenReady = false
                } finally {
                    isPausingSourceForSonosCommit = false
                }
            }
        }
        // Declared lateinit so the async body can refer to its own Deferred when deciding whether
        // to swallow a cancellation.
        lateinit var deferred: Deferred<CleanupBatchResult>
        deferred = serviceScope.async {
            previousCleanup?.await()
            // Joining the cancelled transfer before cleaning up means cleanupTransferredState
            // never runs alongside a transfer that is still unwinding.
            try {
                transferJob?.join()
            } catch (e: CancellationException) {
                if (!deferred.isCancelled) throw e
            }
            SonosTargetTransactionOrchestrator(sonosEngine).cleanupTransferredState()
        }
        activeSonosCleanupJob = deferred
        return deferred
    }

    /**
     * Fire-and-forget form for callers that do not need to wait for the cleanup result.
     */
    private fun abortPendingSonosTransfer(restorePreviousIntent: Boolean) {
        enqueueAbortPendingSonosTransfer(restorePreviousIntent)
    }
    /**
     * Moves Sonos playback to a different speaker, carrying over the last active Sonos snapshot;
     * the request is rejected with a user-facing error if the gate refuses it.
     */
    private fun switchSonosToSpeaker(targetSpeaker: SonosDiscoveredSpeaker) {
        val acquired = sonosOperationGate.tryAcquire(
            SonosOutputOperationGate.OperationKind.SWITCH_SPEAKER,
            targetSpeaker.coordinatorUuid,
            isolateStartedExternalOperations = true
        )
        if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) {
            DebugLogger.log("Sonos", "Rejecting speaker switch to ${targetSpeaker.roomName}: $acquired")
            SonosManager.reportError("Bezig met loskoppelen van Sonos; probeer zo opnieuw")
            return
        }
        // This token identifies the operation; later gate calls use it to check whether a newer
        // request has replaced this one.
        val generation = acquired.token

        val transferJob = sonosTransferJob
        sonosTransferJob = null
        transferJob?.cancel()
        val cleanupJob = activeSonosCleanupJob

        sonosCoordinator.clearStagedSpeaker()
        clearSonosStagingAndRestoreLocalVolume()
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        // The UI is switched to connecting with the target speaker before the coroutine starts, so
        // the new state shows while earlier jobs are still draining.
        SonosManager.clearError()
        val snapshot = lastActiveSonosSnapshot
        SonosManager.updatePlaybackState(
            isConnected = false,
            isConnecting = true,
            speaker = targetSpeaker,
        )
        sonosTransferJob = serviceScope.launch {
            // join and await throw CancellationException; ensureActive rethrows only if this
            // coroutine was itself cancelled, so a cancelled predecessor or cleanup does not stop
            // the new switch.
            try {
                transferJob?.join()
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            try {
                cleanupJob?.await()
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            try {
                val result = this@PlaybackService.sonosEngine.switchToSpeaker(targetSpeaker, snapshot)
                // A result that arrives after a newer operation took the gate is not applied; the
                // engine is disconnected instead, so the stale speaker is not left playing.
                if (sonosOperationGate.isCurrent(generation)) {
                    applyTransferResultOnMain(result)
                } else {
                    this@PlaybackService.sonosEngine.disconnect()
                }
            } finally {
                // Runs on success, failure or cancellation, so the gate is released for this
                // token.
                sonosOperationGate.complete(generation)
            }
        }
    }

    /**
     * Transfers playback to a Sonos speaker, or only stages the speaker when there is nothing to
     * transfer yet.
     */
    private fun transferToSonos(
        speaker: SonosDiscoveredSpeaker,
        sourceSnapshot: CastTransferPolicy.Snapshot? = null,
        sourceTarget: SonosTransferCoordinator.PlaybackTarget = SonosTransferCoordinator.PlaybackTarget.LOCAL_EXO,
    ) {
        // Refuses outright during a disconnect, without taking a token, so a transfer cannot race
        // the switchback.
        if (sonosOperationGate.isDisconnecting()) {
            DebugLogger.log("Sonos", "Rejecting transferToSonos while Sonos disconnect is in progress")
            SonosManager.reportError("Bezig met loskoppelen van Sonos; probeer zo opnieuw")
            return
        }
        // While media items are still being resolved, the speaker is staged for the next queue and
        // shown as connecting; no token is taken and no job starts.
        if (sonosCoordinator.hasInFlightAddMediaItems()) {
            sonosCoordinator.stageSpeakerForNextQueue(speaker)
            SonosManager.updatePlaybackState(
                isConnected = false,
                isConnecting = true,
                speaker = speaker,
            )
            DebugLogger.log("Sonos", "Deferring Sonos transfer while media resolution is in flight")
            return
        }
        // With no caller snapshot and no pending local or uncertain remote cleanup, an empty or
        // idle player is not transferred. For example, mediaItemCount 0 stages the speaker, shows
        // it as not connecting, and leaves ExoPlayer in charge.
        if (sourceSnapshot == null) {
            val hasUncertainRemoteCleanup = sonosEngine.hasUncertainRemoteCleanup()
            val hasLocalCleanup = activeSonosCleanupJob?.isActive == true
            if (!hasUncertainRemoteCleanup && !hasLocalCleanup) {
                val activePlayer = exoPlayer
                if (activePlayer.mediaItemCount == 0 ||
                    (activePlayer.playbackState == Player.STATE_IDLE && activePlayer.currentMediaItem == null)
                ) {
                    clearSonosStagingAndRestoreLocalVolume()
                    sonosCoordinator.stageSpeakerForNextQueue(speaker)
                    SonosManager.updatePlaybackState(
                        isConnected = false,
                        isConnecting = false,
                        speaker = speaker,
                    )
                    DebugLogger.log("Sonos", "Sonos speaker staged for next queue; keeping ExoPlayer committed")
                    return
                }
            }
        }
        // Reached only when there is real playback to move or cleanup still pending, so a transfer
        // needs a token.
        val acquired = sonosOperationGate.tryAcquire(
            SonosOutputOperationGate.OperationKind.TRANSFER_TO_SONOS,
            speaker.coordinatorUuid,
            isolateStartedExternalOperations = true
        )
        if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) {
            DebugLogger.log("Sonos", "Rejecting transferToSonos: $acquired")
            return
        }
        val generation = acquired.token

        // Consumed only after the gate grants a token, so a rejected request leaves the staged
        // play-when-ready value for the next attempt.
        val playWhenReadyForTransfer = stagingVolumePolicy.consumeSonosPlayWhenReadyForTransfer()

        // Staged speaker handed off: this transfer takes ownership of
        // whatever was staged.
        sonosCoordinator.clearStagedSpeaker()
        val transferJob = sonosTransferJob
        sonosTransferJob = null
        transferJob?.cancel()
        val cleanupJob = activeSonosCleanupJob
        SonosManager.clearError()
        // A caller's snapshot wins; otherwise ExoPlayer state is captured now, on the calling
        // thread, before earlier jobs finish and before the transfer starts.
        val snapshot = sourceSnapshot ?: captureSnapshot(exoPlayer)
        SonosManager.updatePlaybackState(
            isConnected = false,
            isConnecting = true,
            speaker = speaker,
        )
        sonosTransferJob = serviceScope.launch {
            try {
                transferJob?.join()
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            try {
                cleanupJob?.await()
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            try {
                val result = this@PlaybackService.sonosEngine.transferToSonos(
                    speaker,
                    snapshot,
                    sourceTarget
                )
                // Same stale-result rule as the speaker switch: only the current token applies the
                // result, carrying the consumed play-when-ready value.
                if (sonosOperationGate.isCurrent(generation)) {
                    applyTransferResultOnMain(result, playWhenReady = playWhenReadyForTransfer)
                } else {
                    this@PlaybackService.sonosEngine.disconnect()
                }
            } finally {
                sonosOperationGate.complete(generation)
            }
        }
    }

    /**
     * Disconnect from Sonos and switch back to local ExoPlayer
     *
     * @param behavior Whether to continue playback or remain paused after transfer
     * @param userWarning Optional warning to show user (e.g., "Speaker disconnected")
     */
    private fun switchSonosToLocal(
        behavior: CastTransferPolicy.SwitchbackBehavior,
        userWarning: String? = null,
    ) {
        // No target uuid is passed, since the disconnect is not tied to a speaker; if the gate
        // refuses, the call returns silently.
        val acquired = sonosOperationGate.tryAcquire(
            SonosOutputOperationGate.OperationKind.DISCONNECT_TO_LOCAL,
            isolateStartedExternalOperations = true
        )
        if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) return
        val generation = acquired.token

        val transferJob = sonosTransferJob
        sonosTransferJob = null
        transferJob?.cancel()
        val cleanupJob = activeSonosCleanupJob

        sonosCoordinator.clearStagedSpeaker()
        clearSonosStagingAndRestoreLocalVolume()
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        // Every condition must hold: no active Sonos target, no pending transfer or cleanup, no
        // unresolved journal, no uncertain remote cleanup and no engine speaker. Only then can the
        // switchback finish synchronously without calling the engine.
        val isSonosActive = isSonosTargetActive()
        val noAbortNeeded = !isSonosActive &&
            transferJob == null &&
            cleanupJob?.isActive != true &&
            !sonosCoordinator.hasPendingTransfer() &&
            !sonosEngine.hasUnresolvedRemoteJournal() &&
            !sonosEngine.hasUncertainRemoteCleanup() &&
            sonosEngine.state.value.speaker == null
        if (noAbortNeeded) {
            sonosCoordinator.abortOrFailPendingTransfer()
            sonosCoordinator.resetToLocal()
            // The fast path completes its token immediately because no coroutine will run to
            // release it.
            sonosOperationGate.complete(generation)
            SonosManager.updatePlaybackState(
                isConnected = false,
                isConnecting = false,
                speaker = null,
            )
            userWarning?.let(SonosManager::reportError)
            return
        }
        // The snapshot is passed only when Sonos was the active target; otherwise the engine
        // receives null.
        val snapshot = if (isSonosActive) lastActiveSonosSnapshot else null
        SonosManager.updatePlaybackState(
            isConnected = false,
            isConnecting = true,
            speaker = null,
        )
        sonosDisconnectJob = serviceScope.launch {
            try {
                transferJob?.join()
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            try {
                cleanupJob?.await()
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            // The token is released as soon as the engine returns or throws, before the UI state
            // is updated on the main dispatcher.
            val result = try {
                this@PlaybackService.sonosEngine.disconnect(behavior, snapshot, isSonosActive)
            } finally {
                sonosOperationGate.complete(generation)
            }
            withContext(Dispatchers.Main) {
                // Failed falls back to local playback that keeps playing and shows the caller's
                // warning or a default message.
                if (result is SonosDisconnectResult.Failed) {
                    transitionToLocal(result.snapshot, isPlaying = true)
                    SonosManager.reportError(userWarning ?: "Sonos-verbinding verbroken")
                    return@withContext
                }
                // With unconfirmed cleanup the state stays connected to the result's speaker and
                // does not transition to local.
                if (result is SonosDisconnectResult.UnknownCleanup) {
                    SonosManager.updatePlaybackState(
                        isConnected = true,
                        isConnecting = false,
                        speaker = result.speaker,
                    )
                    SonosManager.reportError(
                        result.warningMessage ?: "Sonos-verbinding is verbroken maar opschonen bleef onbevestigd"
                    )
                    return@withContext
                }
                // The cast assumes any result other than Failed or UnknownCleanup is CleanedUp.
                // The result's own failedStage takes precedence over the cleanup's.
                val cleanup = (result as SonosDisconnectResult.CleanedUp).cleanup
                val failed = result.failedStage ?: result.cleanup.failedStage
                // Local playback resumes, and the state stays connected, only when the failed
                // stage was Disconnect; any other outcome leaves playback paused locally.
                transitionToLocal(cleanup, isPlaying = failed == SonosPlaybackEngine.ExternalCleanupStage.Disconnect)
                val disconnectFailed = failed == SonosPlaybackEngine.ExternalCleanupStage.Disconnect
                SonosManager.updatePlaybackState(
                    isConnected = disconnectFailed,
                    isConnecting = false,
                    speaker = null,
                )
                    if (disconnectFailed) {
                        SonosManager.reportError(userWarning ?: result.warningMessage ?: "Sonos-verbinding verbroken")
                    } else if (result.warningMessage != null) {
                        SonosManager.reportError(result.warningMessage)
                    }
            }
        }
    }

    /**
     * Hands playback from Sonos to Cast, reusing the last active Sonos snapshot as the Cast
     * source.
     */
    private fun switchSonosToCast(availableCastPlayer: CastPlayer) {
        val acquired = sonosOperationGate.tryAcquire(
            SonosOutputOperationGate.OperationKind.DISCONNECT_TO_CAST,
            isolateStartedExternalOperations = true
        )
        if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) return
        val generation = acquired.token

        val transferJob = sonosTransferJob
        sonosTransferJob = null
        transferJob?.cancel()
        val cleanupJob = activeSonosCleanupJob

        sonosCoordinator.clearStagedSpeaker()
        clearSonosStagingAndRestoreLocalVolume()
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        val snapshot = lastActiveSonosSnapshot
        SonosManager.updatePlaybackState(
            isConnected = false,
            isConnecting = true,
            speaker = null,
        )
        sonosDisconnectJob = serviceScope.launch {
            try {
                transferJob?.join()
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            try {
                cleanupJob?.await()
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            // The steps run strictly in order: disconnect Sonos, require a snapshot, stop the
            // source, then transfer to Cast. A failed check throws before later steps run, and the
            // finally releases the token either way.
            val result = try {
                val sonosResult = this@PlaybackService.sonosEngine.disconnect()
                require(sonosResult.isSuccess) { "Sonos disconnect did not converge" }
                val castSnapshot = snapshot ?: error("Cast target requires a source snapshot")
                val stopped = this@PlaybackService.sonosEngine.stopSourcePlayback()
                require(stopped.isSuccess) { "Sonos source stop did not converge before Cast transfer" }
                castCoordinator.transferToCast(castSnapshot)
            } finally {
                sonosOperationGate.complete(generation)
            }
            // A successful Cast result moves to Cast and plays. Otherwise Sonos shows disconnected
            // and playback returns to local, paused, using the same snapshot.
            if (result.isSuccess) {
                transitionToCast(isPlaying = true)
            } else {
                SonosManager.updatePlaybackState(
                    isConnected = false,
                    isConnecting = false,
                    speaker = null,
                )
                transitionToLocal(snapshot, isPlaying = false)
                SonosManager.reportError("Cast-transfer naar Sonos-overgang mislukt")
            }
        }
    }

}
