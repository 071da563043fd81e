/*
 * Runs a media library service that keeps one active Player behind the media session and moves
 * playback between the local ExoPlayer and Cast or Sonos outputs. Any change to the local player
 * calls onLocalMutationObserved, which cancels staged Cast and Sonos loads and may schedule a
 * fresh transfer. Staged Cast loads are tracked in the pending fields, together with a timeout
 * posted on mainHandler. cleanupPendingCastLoad tears all of that down in a fixed order before
 * control can return to ExoPlayer. switchActivePlayer moves the shared playerListener and the
 * session to the new player, and must run on the main looper.
 */
package com.example.beatmonkey.crystal

import android.os.Handler
import android.os.Looper
import androidx.media3.cast.CastPlayer
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastQueueMutationController
import com.example.beatmonkey.crystal.cast.CastRemoteMetadataSync
import com.example.beatmonkey.crystal.cast.CastRemotePlayIntentController
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosServiceCommandFence
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import com.example.beatmonkey.crystal.util.DebugLogger
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PlaybackService : MediaLibraryService() {
    internal lateinit var exoPlayer: ExoPlayer
    internal var castPlayer: CastPlayer? = null
    private var mediaLibrarySession: MediaLibrarySession? = null
    internal lateinit var sonosEngine: SonosPlaybackEngine
    /**
     * The player the session exposes and playerListener listens to; switchActivePlayer rejects a
     * raw CastPlayer, so one can never be stored here.
     */
    private lateinit var activePlayer: Player
    /**
     * SupervisorJob keeps one failed child, such as a Sonos cleanup, from cancelling the others;
     * the Main dispatcher runs launched work on the looper that switchActivePlayer checks for.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var sonosTransferJob: Job? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Timeout posted on mainHandler for a staged Cast load; cancelPendingCastTimeout removes it
     * and nulls this field.
     */
    private var pendingTimeoutRunnable: Runnable? = null
    /**
     * Plan, target player and remote client describe a single staged Cast load, and
     * clearPendingCastLoadState nulls them together.
     */
    private var pendingCastPlan: CastTransferPolicy.TransferPlan? = null
    private var pendingCastTargetPlayer: CastPlayer? = null
    private var pendingCastRmc: RemoteMediaClient? = null
    internal val castCoordinator = CastTransferCoordinator()
    internal val sonosCoordinator = SonosTransferCoordinator()
    internal val sonosOperationGate = SonosOutputOperationGate()
    internal val castIntentController: CastRemotePlayIntentController
    internal val castQueueController: CastQueueMutationController
    private val playerListener: Player.Listener

    /**
     * Merges what the receiver reports (queue, current item, player state) with the queue planned
     * on the local CastPlayer timeline into one snapshot for CastTransferCoordinator.
     */
    private fun buildReceiverStatusSnapshot(
        rmc: RemoteMediaClient,
        targetCastPlayer: CastPlayer?
    ): CastTransferCoordinator.ReceiverStatusSnapshot {
        val mediaStatus = rmc.mediaStatus
        // With no media status the state is UNKNOWN, so the snapshot is neither idle-error nor
        // active.
        val playerState = mediaStatus?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN
        val isIdleError = playerState == MediaStatus.PLAYER_STATE_IDLE &&
            mediaStatus?.idleReason == MediaStatus.IDLE_REASON_ERROR
        val isActiveState = playerState == MediaStatus.PLAYER_STATE_PLAYING ||
            playerState == MediaStatus.PLAYER_STATE_PAUSED ||
            playerState == MediaStatus.PLAYER_STATE_BUFFERING
        val receiverQueueItems = mediaStatus?.queueItems ?: emptyList()
        // Items without media map to an empty string, so the id list keeps the length and order of
        // the receiver queue.
        val receiverQueueIds = receiverQueueItems.map { it.media?.contentId ?: "" }
        val receiverItemId = mediaStatus?.currentItemId
        val receiverCurrentQueueItem = if (receiverItemId != null) {
            receiverQueueItems.firstOrNull { it.itemId == receiverItemId }
        } else null
        val currentMedia = CastRemoteMetadataSync.selectPreferredMedia(
            receiverCurrentQueueItem?.media,
            mediaStatus?.mediaInfo
        )
        val receiverContentId = currentMedia?.contentId
        // indexOfFirst gives -1 when nothing matches, and takeIf turns that into null; with item
        // ids [5, 7, 9], current id 7 yields 1 and current id 12 yields null.
        val receiverCurrentItemIndex = if (receiverItemId != null) {
            receiverQueueItems.indexOfFirst { it.itemId == receiverItemId }
                .takeIf { it >= 0 }
        } else null
        val receiverCurrentMetadata = currentMedia?.metadata
        // The value comes from the KEY_TITLE metadata entry and is null when that key is absent.
        val receiverCurrentProviderUri = receiverCurrentMetadata
            ?.takeIf { it.containsKey(com.google.android.gms.cast.MediaMetadata.KEY_TITLE) }
            ?.getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE)
        // Planned ids are read from every window of the target's timeline in window order; they
        // are empty when there is no target or the timeline is empty.
        val plannedQueueIds = if (targetCastPlayer != null) {
            val timeline = targetCastPlayer.currentTimeline
            if (timeline.isEmpty) emptyList()
            else {
                val ids = mutableListOf<String>()
                val window = Timeline.Window()
                for (i in 0 until timeline.windowCount) {
                    ids.add(timeline.getWindow(i, window).mediaItem.mediaId)
                }
                ids
            }
        } else emptyList()
        val currentMediaItem = targetCastPlayer?.currentMediaItem
        // Falls back to -1 when there is no target, while the receiver index above uses null.
        val localPlannedCurrentIndex = targetCastPlayer?.currentMediaItemIndex ?: -1
        val localPlannedCurrentContentId = currentMediaItem?.mediaId
        val localPlannedCurrentProviderUri = currentMediaItem?.mediaMetadata?.title?.toString()
        // Identity comparison: a client from an earlier session, or any client other than
        // CastManager's current one, means the receiver does not own the queue.
        val receiverOwnsQueue = targetCastPlayer != null &&
                           targetCastPlayer.isCastSessionAvailable &&
                           CastManager.getRemoteMediaClient() === rmc
        return CastTransferCoordinator.ReceiverStatusSnapshot(
            receiverOwnsQueue,
            isIdleError,
            isActiveState,
            receiverQueueIds,
            receiverContentId,
            receiverCurrentItemIndex,
            receiverCurrentProviderUri,
            plannedQueueIds,
            localPlannedCurrentIndex,
            localPlannedCurrentContentId,
            localPlannedCurrentProviderUri
        )
    }

    /**
     * Centralized invalidation for any local player mutation.
     * Cancels staged Cast and Sonos loads on local activity.
     */
    private fun onLocalMutationObserved() {
        // Cast Staged Load Invalidation
        val hadPendingLoad = castCoordinator.hasPendingLoad()
        // hadPendingLoad is read before this notification, so the check below reflects the load
        // that existed when the mutation happened.
        castCoordinator.onLocalStateMutated()
        if (hadPendingLoad) {
            DebugLogger.log("Cast", "Invalidated pending Cast load due to local player mutation")
            cleanupPendingCastLoad()

            // Re-start the Cast transfer if local items remain and a Cast session is available
            if (!isRemoteTargetActive() && !castCoordinator.hasInFlightAddMediaItems()) {
                if (exoPlayer.mediaItemCount > 0 &&
                    castPlayer?.isCastSessionAvailable == true) {
                    // The conditions are checked again inside the posted block because a transfer,
                    // load or session change may happen before it runs.
                    mainHandler.post {
                        if (!isRemoteTargetActive() &&
                            !castCoordinator.hasPendingLoad() &&
                            !castCoordinator.hasInFlightAddMediaItems() &&
                            exoPlayer.mediaItemCount > 0 &&
                            castPlayer?.isCastSessionAvailable == true) {
                            // The non-null assertion holds because the isCastSessionAvailable ==
                            // true check above is false when castPlayer is null.
                            transferToCast(castPlayer!!)
                        }
                    }
                }
            }
        }

        // Sonos Staged Load Invalidation
        val isSonosActive = SonosServiceCommandFence.hasPendingSonosSideEffectToAbort(
            isSonosTargetActive(),
            sonosCoordinator,
            sonosOperationGate,
            sonosEngine,
            sonosTransferJob?.isActive == true
        )
        if (isSonosActive) {
            // The speaker is captured before the abort and coordinator reset; the pending
            // transfer's speaker wins, and the speaker staged on the next queue is the fallback.
            val atomicSpeaker = sonosCoordinator.getPendingTransfer()?.speaker
                ?: sonosCoordinator.getStagedSpeakerOnNextQueue()
            DebugLogger.log("Sonos", "Invalidated pending Sonos transfer due to local player mutation")
            // The returned job is passed on as atomicAbort to runLocalMutationCleanup.
            val abortJob = enqueueAbortPendingSonosTransfer(restorePreviousIntent = false)
            sonosCoordinator.onLocalStateMutated()
            if (!isRemoteTargetActive() && !sonosOperationGate.isDisconnecting && !sonosCoordinator.hasInFlightAddMediaItems()) {
                if (exoPlayer.mediaItemCount > 0 && atomicSpeaker != null) {
                    serviceScope.launch {
                        runLocalMutationCleanup(
                            atomicAbort = abortJob,
                            service = this@PlaybackService,
                            currentSpeaker = atomicSpeaker
                        )
                    }
                }
            }
        } else {
            // The coordinator is notified on both branches; on the active branch that happens
            // after the abort has been enqueued.
            sonosCoordinator.onLocalStateMutated()
        }
    }

    private fun cancelPendingCastTimeout() {
        pendingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingTimeoutRunnable = null
    }

    private fun clearPendingCastLoadState() {
        // The listener is detached while the pending target player is still referenced, and only
        // then are the fields nulled.
        detachPendingCastPlayerListener()
        pendingCastPlan = null
        pendingCastTargetPlayer = null
        pendingCastRmc = null
    }

    /**
     * With its defaults, this stops the remote, leaves local playback alone, drops the planned
     * Cast queue and resets the play-when-ready intent.
     */
    private fun cleanupPendingCastLoad(
        userErrorMessage: String? = null,
        stopRemote: Boolean = true,
        pauseLocalExo: Boolean = false,
        preservePlannedQueue: Boolean = false,
        preservePlayWhenReadyIntent: Boolean = false
    ) {
        cancelPendingCastTimeout()
        // The client and target are captured before clearPendingCastLoadState nulls them; the
        // target falls back to castPlayer.
        val capturedRmc = pendingCastRmc
        val targetCastPlayer = pendingCastTargetPlayer ?: castPlayer
        
        castCoordinator.abortPendingLoad()
        // A remote stop needs the target returned here, and it is null when there was no remote
        // cleanup to consume.
        val consumedTarget = castCoordinator.consumePendingRemoteCleanup()
        
        clearPendingCastLoadState()
        if (!preservePlannedQueue) castQueueController.setPlannedCastQueue(null)
        
        castIntentController.resetIntents(preservePlayWhenReadyIntent)
        
        // Whether the remote Cast session still owns playback
        val shouldStopRemote = castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE && 
                               targetCastPlayer?.isCastSessionAvailable == true &&
                               CastManager.getRemoteMediaClient() !== null
        // The remote is stopped only when every condition holds: stopping is allowed, a client was
        // captured, a target was consumed, and the session is available.
        if (stopRemote && capturedRmc != null && consumedTarget != null && targetCastPlayer?.isCastSessionAvailable == true) {
            // The identity check limits stop() to the client captured for this load, never a
            // client from a newer session.
            if (CastManager.getRemoteMediaClient() === capturedRmc) {
                val (ids, active) = extractRemoteContentIds(capturedRmc)
                if (castCoordinator.shouldStopRemoteOnCleanup(consumedTarget, ids, active)) {
                    // Errors from stop() are swallowed so the remaining cleanup steps still run.
                    try { capturedRmc.stop() } catch (e: Throwable) {}
                }
            }
        } else if (!stopRemote) {
            // No remote allowed: prevent dangling remote reconciliation work
            castCoordinator.clearAbortedRemoteTracking()
        }

        // Preserve playing session state if remote is still alive
        if (!shouldStopRemote) {
            CastManager.setCastPlaybackActive(false)
        }
        
        // An error is reported only when the caller supplies a message.
        if (userErrorMessage != null) CastManager.reportError(userErrorMessage)

        clearCastStagingAndRestoreLocalVolume()
        
        // Preserve Exo path if remote is alive or caller disables pauseLocalExo
        if (pauseLocalExo && !shouldStopRemote && ::exoPlayer.isInitialized) {
            if (isCastTargetActive()) switchActivePlayer(exoPlayer)
            exoPlayer.playWhenReady = false
            updateDiagnosticsForActivePlayer(exoPlayer)
        }
    }

    /**
     * Cleans up with a remote stop and a local pause, then arms play suppression only if ownership
     * is still CAST_REMOTE afterwards.
     */
    private fun failPendingCastLoad(userMessage: String) {
        cleanupPendingCastLoad(userErrorMessage = userMessage, stopRemote = true, pauseLocalExo = true)
        if (castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
            castIntentController.armBoundedFailurePlaySuppression()
        }
    }
    /**
     * Must run on the main looper and accepts no raw CastPlayer; switching to the current player
     * only resyncs the session.
     */
    private fun switchActivePlayer(newPlayer: Player) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "switchActivePlayer must run on Main looper" }
        require(newPlayer !is CastPlayer) { "Raw CastPlayer must never be exposed as activePlayer or MediaLibrarySession player" }
        val oldPlayer = activePlayer
        // On this path the listener stays untouched, so it never gets registered twice on the same
        // player.
        if (oldPlayer === newPlayer) {
            val session = mediaLibrarySession
            if (session != null && session.player !== newPlayer) {
                session.player = newPlayer
            }
            return
        }
        // Stop per-track metadata ticker unless switching to the local ExoPlayer
        if (newPlayer !== exoPlayer) {
            stopPerTrackMetadataTicker()
        }
        // The listener is removed from the old player before it is added to the new one, so only
        // the active player delivers events.
        oldPlayer.removeListener(playerListener)
        activePlayer = newPlayer
        newPlayer.addListener(playerListener)
        val callbackSession = mediaLibrarySession
        if (callbackSession != null) callbackSession.player = newPlayer
        val session = mediaLibrarySession
        if (session != null) {
            // The custom layout with the tracklist button is set again after every actual switch.
            session.setCustomLayout(ImmutableList.of(createTracklistButton()))
        }
    }
}
