/*
 * Moves playback ownership between the local ExoPlayer and a Cast receiver. Cast queue-load
 * callbacks go to the transfer coordinator, which classifies them by generation. Ownership is
 * committed only while the same RemoteMediaClient is still both the current client and the pending
 * one. Switching back rebuilds a local queue from a snapshot of the Cast player, preferring
 * non-empty downloaded files, and starts it only if the Sonos command fence allows play/pause. The
 * pending plan, client and target fields and lastActiveSnapshot are shared by these paths and are
 * cleared at fixed points in each.
 */
package com.example.beatmonkey.crystal

import android.os.SystemClock
import androidx.media3.cast.CastPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastPlaybackAdapter
import com.example.beatmonkey.crystal.cast.CastQueueMutationController
import com.example.beatmonkey.crystal.cast.CastRemotePlayIntentController
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosServiceCommandFence
import com.example.beatmonkey.crystal.util.DebugLogger
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlinx.coroutines.Job

class PlaybackService : MediaLibraryService() {

    private var castPlaybackAdapter: CastPlaybackAdapter? = null
    internal var castPlayer: CastPlayer? = null
    internal lateinit var exoPlayer: ExoPlayer
    /**
     * Written on a successful commit when a plan exists, and cleared in transferToLocal's finally
     * block, so one commit feeds at most one switchback.
     */
    private var lastActiveSnapshot: CastTransferPolicy.Snapshot? = null
    /**
     * Together with the two fields below, describes the load in flight; the client is compared by
     * identity (===), never by equality.
     */
    private var pendingCastPlan: CastTransferPolicy.TransferPlan? = null
    private var pendingCastRmc: RemoteMediaClient? = null
    private var pendingCastTargetPlayer: CastPlayer? = null
    internal lateinit var sonosEngine: SonosPlaybackEngine
    /**
     * Holds the media id of the item that a Ready switchback resumes at; it is null when the
     * plan's start index has no item.
     */
    private var suppressAutoResumeForSwitchbackMediaId: String? = null
    private var transferJob: Job? = null
    internal val castCoordinator = CastTransferCoordinator()
    internal val sonosOperationGate = SonosOutputOperationGate()
    internal val castIntentController: CastRemotePlayIntentController
    internal val castQueueController: CastQueueMutationController

    /**
     * Handles the ResultCallback of a Cast queue load for the given [generation].
     */
    private fun handleCastQueueLoadResult(
        generation: Long,
        rmc: com.google.android.gms.cast.framework.media.RemoteMediaClient,
        result: com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
    ) {
        // A callback from a client that is no longer current is dropped before the coordinator
        // sees it, so it cannot change coordinator state.
        if (CastManager.getRemoteMediaClient() !== rmc) return

        val status = result.status
        val mediaError = result.mediaError
        // The elapsedRealtime clock is monotonic, so the coordinator's timeout comparison is not
        // affected by changes to the wall clock.
        val outcome = castCoordinator.onLoadResult(
            generation = generation,
            resultSuccess = status.isSuccess,
            hasMediaError = mediaError != null,
            callbackElapsedMs = SystemClock.elapsedRealtime()
        )
        when (outcome) {
            CastTransferCoordinator.LoadResultOutcome.Ignored -> {
                // Even for an ignored result, the receiver's current content ids are read so the
                // coordinator can decide whether a late load left media playing that nobody owns.
                val (remoteIds, hasPreloadItemId) = extractRemoteContentIds(rmc)
                if (castCoordinator.shouldStopOnLateLoadResult(
                        generation = generation,
                        resultSuccess = status.isSuccess,
                        remoteIds = remoteIds,
                        hasPreloadItemId = hasPreloadItemId
                    )) {
                    DebugLogger.log("Cast", "Stopping orphaned remote load after late ResultCallback")
                    // runCatching keeps a failing stop from throwing out of the result callback.
                    runCatching { rmc.stop() }
                }
            }

            is CastTransferCoordinator.LoadResultOutcome.Failed -> {
                // Detail comes from the media error when there is one; otherwise the coordinator's
                // reason code and the status code are used, so the log and the message always
                // carry a pair.
                val type = mediaError?.type ?: outcome.reasonCode
                val code = mediaError?.detailedErrorCode ?: status.getStatusCode()
                DebugLogger.log("Cast", "Cast queueLoad rejected: type=$type, code=$code")
                failPendingCastLoad(userMessage = "Cast-apparaat weigerde wachtrij ($type/$code)")
            }

            CastTransferCoordinator.LoadResultOutcome.TimedOut -> {
                DebugLogger.log("Cast", "Cast queueLoad callback arrived after bounded timeout")
                failPendingCastLoad(
                    userMessage = "Cast-apparaat reageert niet op tijd; lokaal afspelen blijft actief"
                )
            }

            CastTransferCoordinator.LoadResultOutcome.AwaitingStatus -> {
                // Only the client of the pending load may act on a status check; a result for any
                // other client ends here.
                if (pendingCastRmc !== rmc) return
                // When no explicit target was staged, the current castPlayer is used to read the
                // receiver status.
                val target = pendingCastTargetPlayer ?: castPlayer
                val statusSnapshot = buildReceiverStatusSnapshot(rmc, target)
                val statusOutcome = castCoordinator.onReceiverStatus(
                    snapshot = statusSnapshot,
                    localMediaIds = currentMediaIdsOf(exoPlayer),
                    statusElapsedMs = SystemClock.elapsedRealtime()
                )
                when (statusOutcome) {
                    is CastTransferCoordinator.StatusOutcome.ReadyToCommit -> {
                        commitCastOwnership(statusOutcome.pending, rmc)
                    }
                    CastTransferCoordinator.StatusOutcome.PendingLoadFailed -> failPendingCastLoad(
                        userMessage = "Cast-apparaat kon wachtrij niet laden"
                    )
                    CastTransferCoordinator.StatusOutcome.PendingLoadTimedOut -> failPendingCastLoad(
                        userMessage = "Cast-apparaat reageert niet op tijd; lokaal afspelen blijft actief"
                    )
                    // An invalidated load stops the remote side but keeps the pending state
                    // (clearState = false).
                    CastTransferCoordinator.StatusOutcome.Invalidated -> {
                        cleanupPendingCastLoad(
                            stopRemote = true,
                            clearState = false
                        )
                    }
                    else -> Unit
                }
            }

            is CastTransferCoordinator.LoadResultOutcome.ReadyToCommit -> {
                commitCastOwnership(outcome.pending, rmc)
            }
        }
    }


    /**
     * Validates ownership once more before committing. stillCurrent is passed to the coordinator
     * as castSessionAvailable, so a changed client or a lost session turns into a Rejected
     * outcome. A post-promote status is built only when still current and is null otherwise.
     */
    private fun commitCastOwnership(
        pending: CastTransferCoordinator.PendingLoad,
        rmc: com.google.android.gms.cast.framework.media.RemoteMediaClient
    ) {
        val target = pendingCastTargetPlayer ?: castPlayer
        val plan = pendingCastPlan

        val castSessionAvailable = target?.isCastSessionAvailable == true
        val stillCurrent = castSessionAvailable &&
            CastManager.getRemoteMediaClient() === rmc &&
            pendingCastRmc === rmc
        val postPromoteStatus = if (stillCurrent) {
            buildReceiverStatusSnapshot(rmc, target)
        } else {
            null
        }
        val commit = castCoordinator.commitOwnership(
            generation = pending.generation,
            castSessionAvailable = stillCurrent,
            localMediaIds = currentMediaIdsOf(exoPlayer),
            elapsedMs = SystemClock.elapsedRealtime(),
            postPromoteStatus = postPromoteStatus
        )
        when (commit) {
            is CastTransferCoordinator.CommitOutcome.Rejected -> {
                DebugLogger.log("Cast", "Cast ownership commit aborted (${commit.reason})")
                // On rejection the remote load is stopped and the pending state is kept, as in the
                // Invalidated path.
                cleanupPendingCastLoad(stopRemote = true, clearState = false)
            }
            is CastTransferCoordinator.CommitOutcome.Committed -> {
                // The timeout is cancelled and the pending state cleared before the player is
                // switched, so the timeout cannot later fail a load that is already committed.
                cancelPendingCastTimeout()
                clearPendingCastLoadState()
                castQueueController.setPlannedCastQueue(null)
                clearCastStagingAndRestoreLocalVolume()
                // With no target, the pending bookkeeping is cleared but no player is switched and
                // Cast playback is not marked active.
                if (target == null) return
                val adapter = ensureCastPlaybackAdapter(target)
                // The intent controller learns playWhenReady before it is applied to the target
                // player.
                castIntentController.onCommitted(commit.pending.playWhenReady)
                target.setPlayWhenReady(commit.pending.playWhenReady)
                // Fresh receiver metadata is set on the adapter without notifying listeners, so it
                // is already present when switchActivePlayer makes the adapter active.
                val (mediaId, mediaMetadata) = extractFreshRemoteMediaMetadata(rmc, target)
                adapter.updateSyncedMediaMetadata(mediaId, mediaMetadata, notifyListeners = false)
                switchActivePlayer(adapter)
                CastManager.clearError()
                CastManager.setCastPlaybackActive(true)
                if (plan != null) {
                    // Items come from the plan; start index, position and playWhenReady come from
                    // the committed pending load.
                    lastActiveSnapshot = CastTransferPolicy.Snapshot(
                        items = plan.items,
                        startIndex = commit.pending.startIndex,
                        positionMs = commit.pending.positionMs,
                        playWhenReady = commit.pending.playWhenReady
                    )
                }
                updateDiagnosticsForActivePlayer(adapter)
                DebugLogger.log(
                    "Cast",
                    "Committed Cast ownership: startIndex=${commit.pending.startIndex}, " +
                    "pos=${commit.pending.positionMs}ms, playWhenReady=${commit.pending.playWhenReady}"
                )
            }
        }
    }

    /**
     * Transfers playback from the Cast player back to the local ExoPlayer.
     */
    private fun transferToLocal(
        behavior: CastTransferPolicy.SwitchbackBehavior,
        isErrorSwitchback: Boolean = false
    ) {
            // All pending, staging and intent state is cleared first, whether or not Cast is the
            // active target.
            cancelPendingCastTimeout()
            clearPendingCastLoadState()
            castQueueController.setPlannedCastQueue(null)
            clearCastStagingAndRestoreLocalVolume()
            castIntentController.resetIntents()
            castCoordinator.clearDeferredTransferFlags()
            castCoordinator.clearAbortedRemoteTracking()
            
            // Remember whether Cast was the active target before resetting the coordinator
            val wasTargetActive = isCastTargetActive()
            
            // Reset the coordinator to local ownership
            val snapshotResult = castCoordinator.resetToLocal()
            
            // Cancels any running transfer job so it cannot continue after ownership has returned
            // to local.
            transferJob?.cancel()
            
            CastManager.setCastPlaybackActive(false)
            // When Cast was not the active target, only the reset above runs. This return comes
            // before the try block, so lastActiveSnapshot is left as it is and the local player is
            // untouched.
            if (!wasTargetActive) {
                return
            }

            // Prefer the adapter over the raw CastPlayer
            val camera = castPlaybackAdapter ?: castPlayer
            
            // Capture the snapshot from the active Cast player
            val snapshot = camera?.let { captureCastSnapshotForSwitchback(it, isErrorSwitchback) }
                ?: CastTransferPolicy.Snapshot(emptyList(), 0, -1L, false)

            // Plan the switchback; local URIs prefer a non-empty downloaded file
            val decision = CastTransferPolicy.prepareSwitchbackToLocal(
                snapshot = snapshot,
                lastActive = lastActiveSnapshot,
                behavior = behavior,
                explicitCancel = snapshotResult
            ) { item ->
                val downloadedFile = OfflineStorage.getDownloadedFile(this@PlaybackService, item.mediaId)
                    ?: item.songId
                        ?.takeUnless { it.isBlank() || it == item.mediaId }
                        ?.let { OfflineStorage.getDownloadedFile(this@PlaybackService, it) }
                // The downloaded file is looked up by mediaId first, then by songId if that id is
                // non-blank and different. For example, if there is no file for mediaId and a
                // 0-byte file for songId, the item's own uri is used.
                if (downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0L) {
                    "file://" + downloadedFile.absolutePath
                } else {
                    item.uri
                }
            }
            
            // The finally block below runs on every path through this block, including an
            // exception from the fence or the player calls.
            try {
                // Only configure local playback when the Sonos fence allows a play/pause command
                if (::sonosEngine.isInitialized &&
                    SonosServiceCommandFence.evaluatePlayerCommand(
                        commandId = Player.COMMAND_PLAY_PAUSE,
                        playWhenReady = false,
                        gate = sonosOperationGate,
                        sonosEngine = sonosEngine
                    ).allowed
                ) {
                    // Fence allows: switch to local and configure playback
                    switchActivePlayer(exoPlayer)
                    when (decision) {
                        is CastTransferPolicy.Decision.Ready -> {
                            val plan = decision.plan
                            // Items are converted for local playback (forCast = false).
                            val mediaItems = plan.items.map { item -> queueItemToMediaItem(item, forCast = false) }
                            val resumeItem = plan.items.getOrNull(plan.startIndex)
                            // getOrNull means an out-of-range start index gives null instead of
                            // throwing.
                            suppressAutoResumeForSwitchbackMediaId = resumeItem?.mediaId
                            // The queue, start index and position are set together in one call,
                            // before prepare and before playWhenReady is applied.
                            exoPlayer.setMediaItems(mediaItems, plan.startIndex, plan.positionMs)
                            exoPlayer.prepare()
                            exoPlayer.playWhenReady = plan.playWhenReady
                            DebugLogger.log("Cast", "Switchback to local ExoPlayer: items=${mediaItems.size}, index=${plan.startIndex}, pos=${plan.positionMs}ms, playWhenReady=${plan.playWhenReady}")
                        }
                        is CastTransferPolicy.Decision.Cancelled, is CastTransferPolicy.Decision.Rejected -> {
                            // Keep the local engine paused
                            exoPlayer.playWhenReady = false
                            DebugLogger.log("Cast", "Switchback to local ExoPlayer without active queue")
                        }
                    }
                    // Diagnostics are updated only on the allowed path; the blocked branch
                    // switches the player without this call.
                    updateDiagnosticsForActivePlayer(exoPlayer)
                } else {
                    // Fence blocks or no Sonos engine: keep local playback paused
                    exoPlayer.playWhenReady = false
                    switchActivePlayer(exoPlayer)
                    DebugLogger.log("Cast", "Switchback autoplay blocked by Sonos safety fence")
                }
            } finally {
                // Always consume the last active snapshot
                lastActiveSnapshot = null
            }

    }

    /**
     * Captures [player]'s current state and, if the position is not trustworthy,
     * replaces it with the -1 sentinel.
     */
    private fun captureCastSnapshotForSwitchback(
        player: Player,
        isErrorSwitchback: Boolean = false
    ): CastTransferPolicy.Snapshot {
        // The Cast session check below reads the castPlayer field, not the player that was passed
        // in.
        val base = captureSnapshot(player)
        
        val isCastAvail = castPlayer?.isCastSessionAvailable == true
        
        // A non-positive position counts as unknown when no Cast session is available,
        // on an error switchback, or when the player is idle.
        val localPositionUnknown = base.positionMs <= 0L &&
            (
                !isCastAvail ||
                    isErrorSwitchback ||
                    player.playbackState == Player.STATE_IDLE
            )
        // A positive position is always kept. A position of 0 with an available session, no error
        // and a playing player is kept as 0. The same 0 becomes -1 if the player is idle, if there
        // is no session, or if this is an error switchback.
        return if (localPositionUnknown) {
            base.copy(positionMs = -1L)
        } else {
            base
        }
    }

}
