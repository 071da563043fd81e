/*
 * Switches playback between a local ExoPlayer and a Cast receiver, with a transfer coordinator
 * deciding when a pending remote load may take ownership. Receiver status reaches
 * evaluateRemoteStatusUpdate directly or through a listener on the pending Cast player, which
 * posts a generation-checked re-evaluation to the main thread. The coordinator's outcome then
 * commits, fails, cleans up or switches back to local playback. While a load is staged, a volume
 * policy silences and pauses ExoPlayer through callbacks supplied here. The pending client, target
 * and listener fields must stay in step with the coordinator's pending load.
 */
package com.example.beatmonkey.crystal

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.cast.CastPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastPlaybackAdapter
import com.example.beatmonkey.crystal.cast.CastQueueMutationController
import com.example.beatmonkey.crystal.cast.CastRemoteMetadataSync
import com.example.beatmonkey.crystal.cast.CastRemotePlayIntentController
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.util.DebugLogger
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class PlaybackService : MediaLibraryService() {

    private lateinit var exoPlayer: ExoPlayer
    private var castPlayer: CastPlayer? = null
    /**
     * Holds whichever player is currently driven. isCastTargetActive counts Cast as active only
     * when this is the exact adapter instance stored in castPlaybackAdapter.
     */
    private lateinit var activePlayer: Player
    /**
     * Cached per CastPlayer: ensureCastPlaybackAdapter reuses it while it wraps the same player
     * and replaces it otherwise.
     */
    private var castPlaybackAdapter: CastPlaybackAdapter? = null

    private val mainHandler = Handler(Looper.getMainLooper())

// ── Centralised Cast lifecycle ──────────────────────────────────────
    private val castCoordinator = CastTransferCoordinator()
    /**
     * True only while a staging callback runs exoPlayer.pause(). The try/finally resets it even if
     * pause throws.
     */
    private var isPausingSourceForCastCommit = false
    private val stagingVolumePolicy = PlaybackStagingVolumePolicy()

    // Re-evaluates the receiver status whenever the pending Cast target reports events.
    private val pendingCastPlayerListener = object : Player.Listener {
        // Attached to at most one CastPlayer at a time, through attachPendingCastPlayerListener
        // and detachPendingCastPlayerListener.
        override fun onEvents(player: Player, events: Player.Events) {
            triggerPendingTargetEvaluation()
        }
    }

    // ── Extracted Cast intent / queue helpers ────────────────────────
    internal val castIntentController: CastRemotePlayIntentController

    internal val castQueueController: CastQueueMutationController

    /**
     * triggerPendingTargetEvaluation captures these by reference and compares them by identity
     * when the posted work runs.
     */
    private var pendingCastRmc: RemoteMediaClient? = null
    private var pendingCastTargetPlayer: CastPlayer? = null
    private var attachedPendingListenerPlayer: CastPlayer? = null

    /**
     * Feeds a receiver status update into the transfer coordinator and acts on its outcome:
     * commit, fail, invalidate or switch back to local playback. Afterwards the Cast adapter's
     * synced metadata and the last-active snapshot are refreshed when Cast is the active target.
     */
    private fun evaluateRemoteStatusUpdate(remoteMediaClient: RemoteMediaClient) {
        // Both players are lateinit, and status can arrive before they are set, so the update is
        // dropped until then.
        if (!::exoPlayer.isInitialized || !::activePlayer.isInitialized) return
        // Status from a client other than the current one is ignored, so a replaced session cannot
        // drive the transfer.
        if (CastManager.remoteMediaClient !== remoteMediaClient) return

        // During a transfer the status is read against the player being loaded rather than the
        // previous castPlayer.
        val targetCastPlayer = pendingCastTargetPlayer ?: castPlayer
        val snapshot = buildReceiverStatusSnapshot(remoteMediaClient, targetCastPlayer)
        // With no pending load and no error-idle state, a late status may belong to an abandoned
        // load and is stopped. If ownership is still LOCAL_EXO, evaluation ends here, leaving
        // local playback untouched.
        if (!castCoordinator.hasPendingLoad() && !snapshot.isErrorIdle) {
            if (castCoordinator.shouldStopOnLateReceiverStatus(
                    snapshot.receiverQueueContentIds,
                    snapshot.isActiveOrPausedState
                )
            ) {
                DebugLogger.log("Cast", "Stopping orphaned remote load after late status update")
                // A failing stop is swallowed; the early return or the evaluation below still
                // follows.
                try {
                    remoteMediaClient.stop()
                } catch (e: Throwable) {
                }
            }
            if (castCoordinator.ownership == CastTransferCoordinator.Ownership.LOCAL_EXO) return
        }

        // Passes elapsedRealtime, which keeps counting in deep sleep and ignores wall-clock
        // changes, so pending-load timeouts stay measurable.
        val outcome = castCoordinator.onReceiverStatus(
            snapshot,
            currentMediaIdsOf(exoPlayer),
            SystemClock.elapsedRealtime()
        )
        when (outcome) {
            is CastTransferCoordinator.StatusOutcome.ReadyToCommit ->
                commitCastOwnership(outcome.pending, remoteMediaClient)
            CastTransferCoordinator.StatusOutcome.PendingLoadFailed -> {
                // Reports 0 when the receiver has no media status.
                val idleReason = remoteMediaClient.mediaStatus?.idleReason ?: 0
                DebugLogger.log("Cast", "Cast pending load failed (idleReason=$idleReason)")
                failPendingCastLoad("Cast-apparaat kon wachtrij niet laden (status $idleReason)")
            }
            CastTransferCoordinator.StatusOutcome.PendingLoadTimedOut -> {
                DebugLogger.log("Cast", "Cast pending load timed out during status update")
                failPendingCastLoad("Cast-apparaat reageert niet op tijd; lokaal afspelen blijft actief")
            }
            CastTransferCoordinator.StatusOutcome.Invalidated -> {
                DebugLogger.log("Cast", "Cast pending load invalidated before commit")
                cleanupPendingCastLoad(null, true, false)
            }
            CastTransferCoordinator.StatusOutcome.ActivePlaybackError -> {
                val idleReason = remoteMediaClient.mediaStatus?.idleReason ?: 0
                DebugLogger.log("Cast", "Cast active playback error (idleReason=$idleReason)")
                CastManager.reportError("Afspelen op Cast-apparaat mislukt (code $idleReason)")
                // Uses PAUSE_ON_UNAVAILABLE with the error flag set, so a failed remote playback
                // hands back to local playback.
                transferToLocal(CastTransferPolicy.SwitchbackBehavior.PAUSE_ON_UNAVAILABLE, isErrorSwitchback = true)
            }
            CastTransferCoordinator.StatusOutcome.AwaitingLoadResult,
            CastTransferCoordinator.StatusOutcome.NoOp -> Unit
        }

        if (isCastTargetActive && targetCastPlayer != null) {
            // Only an adapter wrapping this exact target receives metadata; an adapter left over
            // from another CastPlayer is skipped.
            val adapter = castPlaybackAdapter?.takeIf { it.wrappedPlayer === targetCastPlayer }
            if (adapter != null) {
                val (mediaId, metadata) = extractFreshRemoteMediaMetadata(remoteMediaClient, targetCastPlayer)
                adapter.updateSyncedMediaMetadata(
                    mediaId,
                    metadata,
                    castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE
                )
            }
        }

        // Only after Cast owns playback does a receiver reporting PLAYING clear an intended pause
        // and refresh the last-active snapshot from the adapter.
        if (isCastTargetActive && castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
            castIntentController.clearIntendedPauseIfReceiverPlaying(
                remoteMediaClient.mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PLAYING
            )
            updateLastActiveSnapshotFrom(activePlayer)
        }
    }

    private fun extractFreshRemoteMediaMetadata(
        rmc: RemoteMediaClient,
        targetCastPlayer: CastPlayer
    ): Pair<String, MediaMetadata> =
        CastRemoteMetadataSync.extractFromClient(rmc, targetCastPlayer) { raw -> Uri.parse(raw) }

    private fun runOnMainLooper(block: () -> Unit) {
        // Runs inline on the main thread. From other threads the block is posted and runs later,
        // after messages already queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    internal val isCastTargetActive: Boolean
        get() = ::activePlayer.isInitialized && castPlaybackAdapter != null && activePlayer === castPlaybackAdapter

    /**
     * Builds the list by index from 0 to mediaItemCount - 1, so an empty player yields an empty
     * list.
     */
    private fun currentMediaItemsOf(player: Player): List<MediaItem> =
        List(player.mediaItemCount) { player.getMediaItemAt(it) }

    private fun currentMediaIdsOf(player: Player): List<String> =
        List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId }

    private fun ensureCastPlaybackAdapter(player: CastPlayer): CastPlaybackAdapter {
        val current = castPlaybackAdapter
        // Reuses the adapter only when it wraps this very player, not an equal one.
        if (current != null && current.wrappedPlayer === player) return current
        val adapter = CastPlaybackAdapter(player, castQueueController, castIntentController)
        castPlaybackAdapter = adapter
        // If an older adapter was active, the new one takes its place. If ExoPlayer is active, it
        // stays active.
        if (::activePlayer.isInitialized && activePlayer is CastPlaybackAdapter && activePlayer !== adapter) {
            switchActivePlayer(adapter)
        }
        return adapter
    }

    /**
     * Schedule a fresh [evaluateRemoteStatusUpdate] invocation on the main thread.
     *
     * The pending load and its clients are checked again at execution time, so the
     * evaluation is skipped when the pending load, its client or its target changed.
     */
    private fun triggerPendingTargetEvaluation() {
        // If the pending load, client or target is missing, nothing is posted.
        val pendingLoad = castCoordinator.pendingLoad ?: return
        val generation = pendingLoad.generation
        val rmc = pendingCastRmc ?: return
        val target = pendingCastTargetPlayer ?: return

        mainHandler.post {
            if (!::exoPlayer.isInitialized || !::activePlayer.isInitialized) return@post
            val currentPending = castCoordinator.pendingLoad ?: return@post
            // A newer pending load since posting has a different generation, so this stale
            // evaluation is skipped.
            if (currentPending.generation != generation) return@post

            if (pendingCastRmc === rmc && pendingCastTargetPlayer === target) {
                // The pending client must still be the session's current client, matching the
                // check inside evaluateRemoteStatusUpdate.
                if (CastManager.remoteMediaClient !== rmc) return@post

                evaluateRemoteStatusUpdate(rmc)
            }
        }
    }

    private fun attachPendingCastPlayerListener(targetCastPlayer: CastPlayer) {
        // Attaching to the same player twice is a no-op. Otherwise the previous player is detached
        // first, so listeners never stack.
        if (attachedPendingListenerPlayer === targetCastPlayer) return
        detachPendingCastPlayerListener()
        targetCastPlayer.addListener(pendingCastPlayerListener)
        attachedPendingListenerPlayer = targetCastPlayer
    }

    private fun detachPendingCastPlayerListener() {
        attachedPendingListenerPlayer?.removeListener(pendingCastPlayerListener)
        attachedPendingListenerPlayer = null
    }

    /**
     * Hands the staging volume policy the callbacks to silence and pause the local
     * player when a Cast load begins.
     */
    internal fun beginStagingCastEmptyQueue() {
        // When ExoPlayer is not yet initialised, playWhenReady short-circuits to false without
        // touching the lateinit field.
        val isExoAvailable = ::exoPlayer.isInitialized
        stagingVolumePolicy.beginCastStaging(
            isExoAvailable = isExoAvailable,
            playWhenReady = isExoAvailable && exoPlayer.playWhenReady,
            setVolumeSilent = { exoPlayer.volume = 0f },
            pauseExoSource = {
                isPausingSourceForCastCommit = true
                try {
                    exoPlayer.pause()
                } finally {
                    isPausingSourceForCastCommit = false
                }
            },
        )
    }

    /**
     * Lets the staging volume policy react to a play-when-ready change while staging;
     * returns whether the policy handled the change.
     */
    private fun handleStagedCastPlayWhenReadyChanged(playWhenReady: Boolean): Boolean {
        // False when there is no castPlayer or its session is unavailable.
        val castCommandMayCommit = castPlayer?.isCastSessionAvailable == true
        return stagingVolumePolicy.handleCastPlayWhenReadyChanged(
            playWhenReady = playWhenReady,
            castCommandMayCommit = castCommandMayCommit,
            pauseExoSilently = {
                isPausingSourceForCastCommit = true
                try {
                    exoPlayer.pause()
                } finally {
                    isPausingSourceForCastCommit = false
                }
            },
            restoreLocalVolume = {
                if (::exoPlayer.isInitialized) exoPlayer.volume = 1f
            },
        )
    }

    internal fun clearCastStagingAndRestoreLocalVolume() {
        stagingVolumePolicy.clearCastStaging {
            if (::exoPlayer.isInitialized) exoPlayer.volume = 1f
        }
    }

    /**
     * Extract remote content IDs (and whether there is any real receiver state)
     * from the live Cast status. Reads only; does not mutate anything.
     */
    private fun extractRemoteContentIds(rmc: RemoteMediaClient): Pair<List<String>, Boolean> {
        val status = rmc.mediaStatus
        val queue = status?.queueItems ?: emptyList()
        // Blank or missing content IDs are dropped. For example, queue IDs "a" and "" give ["a"].
        val ids = queue
            .mapNotNull { it.media?.contentId?.takeIf { id -> id.isNotBlank() } }
        // With no usable queue IDs, falls back to the single current item. For example, an empty
        // queue with mediaInfo "b" gives ["b"], and no mediaInfo gives an empty list.
        val idsOrSingle = if (ids.isNotEmpty()) ids else listOfNotNull(
            status?.mediaInfo?.contentId?.takeIf { it.isNotBlank() }
        )
        // Real state needs a status that is neither IDLE nor UNKNOWN and carries either media info
        // or a non-empty queue. A null status always yields false.
        val hasState = status != null &&
            status.playerState != MediaStatus.PLAYER_STATE_IDLE &&
            status.playerState != MediaStatus.PLAYER_STATE_UNKNOWN &&
            (status.mediaInfo != null || status.queueItemCount > 0)
        return idsOrSingle to hasState
    }

}
