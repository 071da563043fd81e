/*
 * Runs a media library service that plays on a local ExoPlayer and can move or replace its queue
 * on a Cast receiver. transferToCast takes a snapshot of the local player on the main thread and
 * launches the transfer work in serviceScope. replaceRemoteQueueOnCast builds a transfer plan
 * straight from the items it is given. Both paths end in executeCastQueueLoad. That method
 * registers a pending load with castCoordinator under a generation number, fills the pending
 * fields, posts a 15-second timeout on mainHandler and sends queueLoad, handling the result back
 * on the main looper. Each new load first clears whatever pending state an earlier load left
 * behind.
 */
package com.example.beatmonkey.crystal

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.cast.CastPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastPlaybackAdapter
import com.example.beatmonkey.crystal.cast.CastQueueMutationController
import com.example.beatmonkey.crystal.cast.CastQueueMutationPlanner
import com.example.beatmonkey.crystal.cast.CastRemotePlayIntentController
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.util.DebugLogger
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The opt-in covers the Media3 APIs marked unstable that this class uses, such as CastPlayer.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {

    /**
     * Must be assigned before transferToCast runs, because that method reads the queue and
     * playback state from it at once.
     */
    lateinit var exoPlayer: ExoPlayer

    /**
     * Stays null while no Cast player exists; in that case replaceRemoteQueueOnCast reports an
     * error instead of loading.
     */
    var castPlayer: CastPlayer? = null

    // Player that currently drives playback (local or Cast).
    private lateinit var activePlayer: Player

    // SupervisorJob zodat annuleren van één child niet andere children kill.
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds only the latest transfer coroutine; both entry points cancel it before starting a new
     * load.
     */
    private var transferJob: Job? = null

    // Handler op de main looper voor main-thread postDelayed-calls.
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    // Cast transfer state machine
    internal val castCoordinator: CastTransferCoordinator = CastTransferCoordinator()

    /**
     * Shared by every load: replace loads read the play intent from it, and failures arm its
     * bounded play suppression or reset its intents.
     */
    internal val castIntentController = CastRemotePlayIntentController()
    /**
     * Holds the planned Cast queue; it is set only after a load is registered and is reset to null
     * on every failure path.
     */
    internal val castQueueController = CastQueueMutationController()

    // Pending Cast load state (coordinated by castCoordinator)
    private var pendingCastTargetPlayer: CastPlayer? = null
    /**
     * The pending target, client and plan are assigned only after registerPendingLoad succeeds.
     * Both entry points check them to choose between full cleanup and a simple reset.
     */
    private var pendingCastRmc: RemoteMediaClient? = null
    /**
     * Keeps the posted timeout so later cleanup can reach the same Runnable instance.
     */
    private var pendingTimeoutRunnable: Runnable? = null
    private var pendingCastPlan: CastTransferPolicy.TransferPlan? = null

    /**
     * When present, a replace load takes its playWhenReady and repeat mode from this adapter
     * before falling back to the CastPlayer.
     */
    private var castPlaybackAdapter: CastPlaybackAdapter? = null

    /**
     * Reset to null at the start of every transfer to Cast.
     */
    private var suppressAutoResumeForSwitchbackMediaId: String? = null

    // True while committing the local handoff (exoPlayer.pause) before RemoteMediaClient.queueLoad.
    private var isPausingSourceForCastCommit: Boolean = false

    // Playback staging before Cast commit is owned explicitly.
    private val stagingVolumePolicy = PlaybackStagingVolumePolicy()

    // Moves local playback to the Cast device, or defers the transfer while media items are still being resolved.
    internal fun transferToCast(targetCastPlayer: CastPlayer) {
        // While media items are still being added, the transfer is only marked as deferred. It
        // returns without touching any pending load state.
        if (castCoordinator.hasInFlightAddMediaItems()) {
            castCoordinator.markTransferDeferredAfterAdd()
            DebugLogger.log("Cast", "Deferring Cast transfer while media resolution is in flight")
            return
        }

        // Null when there is no remote client; a null client sends the method to the else branch.
        val rmc = CastManager.getRemoteMediaClient()

        if (targetCastPlayer.isCastSessionAvailable && rmc != null) {
            // The queue counts as empty when it has no items, or when the player is idle and has
            // no current item.
            if (exoPlayer.mediaItemCount == 0 ||
                (exoPlayer.playbackState == Player.STATE_IDLE && exoPlayer.currentMediaItem == null)) {
                // Lege queue: geen queueLoad, exoPlayer blijft gecommit.
                clearCastStagingAndRestoreLocalVolume()
                // Nothing is sent to the receiver. The coordinator is marked through
                // markTransferOnNextQueue, and Cast playback is flagged inactive.
                castCoordinator.markTransferOnNextQueue()
                CastManager.setCastPlaybackActive(false)
                updateDiagnosticsForActivePlayer(activePlayer)
                DebugLogger.log("Cast", "Cast session available with empty local queue; keeping ExoPlayer committed")
                return
            }
            // Play intent consumed from the staging policy for this transfer.
            val intentionalTransfer = stagingVolumePolicy.consumeCastPlayWhenReadyForTransfer()

            // Wis vorige vertraagde overdrachtsstatus voordat u opnieuw probeert.
            castCoordinator.clearDeferredTransferFlags()

            // Als een eerdere transfer nog actief is (pending load, pending plan of asynchroon werk),
            // schoon het op voordat een nieuwe transfer start.
            if (pendingCastRmc != null || pendingCastPlan != null || castCoordinator.hasPendingLoad()) {
                // An earlier load is still pending, so it is torn down with no error message.
                // replaceRemoteQueueOnCast makes the same call with the same arguments.
                cleanupPendingCastLoad(null, true, false)
            } else {
                // Nothing is pending, so only a leftover timeout is cancelled and the pending
                // fields are reset.
                cancelPendingCastTimeout()
                clearPendingCastLoadState()
            }

            // This generation tags the registered load, the timeout runnable and the result
            // handler, which ties each of them to this transfer.
            val generation = castCoordinator.beginAsyncTransfer()

            // Cancelled only after the new generation has begun.
            transferJob?.cancel()
            suppressAutoResumeForSwitchbackMediaId = null
            CastManager.clearError()

            val intendedSnapshot = captureSnapshot(exoPlayer)
            // Example: the transfer came from a play intent while ExoPlayer was paused.
            // intentionalTransfer is true and playWhenReady is false, so the copy sets
            // playWhenReady to true. Any other case uses the snapshot unchanged.
            val snapshot = if (intentionalTransfer && !intendedSnapshot.playWhenReady) {
                intendedSnapshot.copy(playWhenReady = true)
            } else {
                intendedSnapshot
            }
            // The snapshot and these ids are captured before the launch, so they describe the
            // local queue at the moment of the request.
            val baselineIds = snapshot.items.map { it.mediaId }

            // Asynchroon werk uitkoppelen
            transferJob = serviceScope.launch {
                transferToCastLoad(
                    snapshot, generation, targetCastPlayer, baselineIds,
                    intentionalTransfer
                )
            }
        } else {
            // There is no session or no client. Staging is undone and Cast playback is marked
            // inactive, while pending load state is left alone.
            clearCastStagingAndRestoreLocalVolume()
            CastManager.setCastPlaybackActive(false)
        }
    }

    /**
     * Replaces the queue on the connected Cast device with the given items.
     */
    private fun replaceRemoteQueueOnCast(
        mediaItems: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ) {
        val currentCastPlayer = castPlayer
        val rmc = CastManager.getRemoteMediaClient()

        // This check and the next one return before any pending state is cleared, so a load that
        // is already in flight stays untouched.
        if (currentCastPlayer == null || !currentCastPlayer.isCastSessionAvailable || rmc == null) {
            castQueueController.setPlannedCastQueue(null)
            castIntentController.armBoundedFailurePlaySuppression()
            CastManager.reportError("Cast-sessie niet beschikbaar")
            return
        }

        val items = mediaItems.map { mediaItemToQueueItem(it) }
        // The load is refused when the list is empty or when CastTransferPolicy flags any item as
        // local-only.
        if (items.isEmpty() || CastTransferPolicy.hasLocalOnlyCastItem(items)) {
            castQueueController.setPlannedCastQueue(null)
            castIntentController.armBoundedFailurePlaySuppression()
            CastManager.reportError("Track kan niet op Cast-apparaat worden afgespeeld")
            return
        }

        // The adapter's playWhenReady is null when there is no adapter; the CastPlayer's value is
        // passed as well.
        val intendedPlayWhenReady = castIntentController.resolveIntendedPlayWhenReadyForReplace(
            castPlaybackAdapter?.playWhenReady,
            currentCastPlayer.playWhenReady,
        )

        // Replace any in-flight pending load.
        if (pendingCastRmc != null || pendingCastPlan != null || castCoordinator.hasPendingLoad()) {
            cleanupPendingCastLoad(null, true, false)
        } else {
            cancelPendingCastTimeout()
            clearPendingCastLoadState()
        }
        transferJob?.cancel()
        CastManager.clearError()

        val generation = castCoordinator.beginAsyncTransfer()
        // items is not empty here, so lastIndex is at least 0. With 3 items, a startIndex of 7
        // becomes 2 and -1 becomes 0; a negative position becomes 0. discardPreviousRemote is
        // always false for replace loads.
        val plan = CastTransferPolicy.TransferPlan(
            target = CastTransferPolicy.Target.CAST_REMOTE,
            items = items,
            startIndex = startIndex.coerceIn(0, items.lastIndex),
            positionMs = startPositionMs.coerceAtLeast(0L),
            playWhenReady = intendedPlayWhenReady,
            discardPreviousRemote = false,
            generation = generation,
        )

        // The caller's original items are passed through so the planned queue keeps them rather
        // than the converted copies.
        executeCastQueueLoad(
            generation = generation,
            targetCastPlayer = currentCastPlayer,
            liveRmc = rmc,
            plan = plan,
            loadKind = CastTransferCoordinator.LoadKind.REPLACE_REMOTE_QUEUE,
            sourceMediaItems = mediaItems,
        )
    }

    /**
     * Shared final step of both load paths. It converts the plan, pauses the source if asked,
     * registers the pending load, arms the timeout and sends queueLoad. Every early exit restores
     * local volume and clears the planned queue.
     */
    private fun executeCastQueueLoad(
        generation: Long,
        targetCastPlayer: CastPlayer,
        liveRmc: RemoteMediaClient,
        plan: CastTransferPolicy.TransferPlan,
        loadKind: CastTransferCoordinator.LoadKind,
        sourceMediaItems: List<MediaItem>? = null,
    ) {
        // Plan items are converted back to MediaItems for Cast and then to MediaQueueItems; a null
        // or empty result stops the load.
        val castMediaItems = plan.items.map { queueItemToMediaItem(it, forCast = true) }
        val mediaQueueItems = CastManager.toMediaQueueItems(castMediaItems, false)
        if (mediaQueueItems.isNullOrEmpty()) {
            clearCastStagingAndRestoreLocalVolume()
            castQueueController.setPlannedCastQueue(null)
            // A failed transfer resets intents and marks Cast inactive, while a failed replace
            // only arms bounded play suppression.
            if (loadKind == CastTransferCoordinator.LoadKind.TRANSFER_TO_CAST) {
                castIntentController.resetIntents()
                CastManager.setCastPlaybackActive(false)
            } else {
                castIntentController.armBoundedFailurePlaySuppression()
            }
            CastManager.reportError("Kon wachtrij niet voorbereiden voor Cast-apparaat")
            return
        }

        // Pauzeer ExoPlayer synchroon voordat queueLoad wordt verstuurd, als het plan daarom vraagt.
        if (plan.pauseSourceBeforeLoad) {
            // The flag is reset in finally, so it is false again even if pause throws.
            isPausingSourceForCastCommit = true
            try {
                exoPlayer.pause()
            } finally {
                isPausingSourceForCastCommit = false
            }
        }

        // Lees de huidige remote wachtrij voordat de hangende load wordt geregistreerd.
        val itemIds = plan.items.map { it.mediaId }
        // The remote queue is read before registration. replaceExisting is true only when the
        // pair's second value is true and its ids differ from the plan. For example, a remote [a,
        // b] with a plan of [a, b] gives false, but a plan of [a, c] gives true.
        val previousRemoteIds = extractRemoteContentIds(liveRmc)
        val replaceExisting = previousRemoteIds.second &&
            previousRemoteIds.first != itemIds
        // Null when startIndex is out of range or the title is blank.
        val targetTitle = plan.items.getOrNull(plan.startIndex)?.title?.takeIf { it.isNotBlank() }

        // The coordinator can refuse the registration; in that case no pending field has been
        // written yet.
        val registered = castCoordinator.registerPendingLoad(
            generation = generation,
            mediaItemIds = itemIds,
            localVersionAtStart = castCoordinator.localMutationVersion,
            startIndex = plan.startIndex,
            positionMs = plan.positionMs,
            playWhenReady = plan.playWhenReady,
            submittedAtElapsedMs = SystemClock.elapsedRealtime(),
            targetTitle = targetTitle,
            replaceExisting = replaceExisting,
            loadKind = loadKind,
        )
        // On refusal a replace load arms suppression, while a transfer resets its intents.
        if (!registered) {
            clearCastStagingAndRestoreLocalVolume()
            castQueueController.setPlannedCastQueue(null)
            if (loadKind == CastTransferCoordinator.LoadKind.REPLACE_REMOTE_QUEUE) {
                castIntentController.armBoundedFailurePlaySuppression()
            } else {
                castIntentController.resetIntents()
            }
            DebugLogger.log("Cast", "Could not register pending Cast load due to concurrent state change")
            return
        }
        // From here on, the plan, planned queue, target player and client all describe the same
        // registered load.
        pendingCastPlan = plan
        castQueueController.setPlannedCastQueue(
            CastQueueMutationPlanner.QueueState(
                mediaItems = sourceMediaItems?.toList() ?: castMediaItems,
                currentIndex = plan.startIndex,
                positionMs = plan.positionMs,
            )
        )

        pendingCastTargetPlayer = targetCastPlayer
        pendingCastRmc = liveRmc

        // The listener is attached only after the pending target player is recorded.
        attachPendingCastPlayerListener(targetCastPlayer)

        // Bounded timeout: fail the load when the Cast device does not answer within 15 s.
        val service = this
        // onTimeout decides whether the expiry still applies to this generation, so a stale
        // timeout does nothing.
        val timeout = Runnable {
            if (service.castCoordinator.onTimeout(generation, SystemClock.elapsedRealtime())) {
                DebugLogger.log("Cast", "Cast queueLoad bounded timeout expired (gen=$generation)")
                service.failPendingCastLoad("Cast-apparaat reageert niet op tijd; lokaal afspelen blijft actief")
            }
        }
        pendingTimeoutRunnable = timeout
        mainHandler.postDelayed(timeout, 15_000L)

        // A replace load takes the repeat mode from the Cast side, while a transfer takes it from
        // ExoPlayer, whose queue is being moved.
        val repeatModePlayer: Player = if (loadKind == CastTransferCoordinator.LoadKind.REPLACE_REMOTE_QUEUE) {
            castPlaybackAdapter ?: targetCastPlayer
        } else {
            exoPlayer
        }

        try {
            // The result is passed to runOnMainLooper, so handleCastQueueLoadResult runs on the
            // main looper together with the rest of the pending state.
            liveRmc.queueLoad(
                mediaQueueItems,
                plan.startIndex,
                mapRepeatModeToCast(repeatModePlayer.repeatMode),
                plan.positionMs,
                null,
            ).setResultCallback(
                ResultCallback { result ->
                    runOnMainLooper { handleCastQueueLoadResult(generation, liveRmc, result) }
                }
            )
            DebugLogger.log(
                "Cast",
                "Sent queueLoad to Cast ($loadKind): items=${mediaQueueItems.size}, startIndex=${plan.startIndex}, pos=${plan.positionMs}ms, intentPlayWhenReady=${plan.playWhenReady}, initialAutoplay=false",
            )
        } catch (e: Throwable) {
            // If queueLoad throws, the pending load is undone here. A transfer resets the
            // coordinator to local, while a replace reports a media error and arms play
            // suppression.
            DebugLogger.log("Cast", "queueLoad threw synchronously (${e::class.java.simpleName})")
            if (loadKind == CastTransferCoordinator.LoadKind.TRANSFER_TO_CAST) {
                castCoordinator.resetToLocal()
                cleanupPendingCastLoad("Kon wachtrij niet naar Cast-apparaat sturen", false, true)
            } else {
                castCoordinator.onMediaError()
                cleanupPendingCastLoad("Kon wachtrij niet naar Cast-apparaat sturen", false, false)
                castIntentController.armBoundedFailurePlaySuppression()
            }
        }
    }

}
