/*
 * Holds the local ExoPlayer, the optional CastPlayer and the Cast and Sonos controllers,
 * coordinators and jobs that route playback between local and remote outputs. On destroy it tears
 * these down in a set order. It first marks the service destroyed and invalidates the Sonos gate.
 * It then moves each pending Sonos job and the journal store into locals and records whether any
 * Sonos target work existed. Next it resets Cast and Sonos state and releases the session and
 * players. Last, it launches the remaining cleanup on a separate IO scope that cancels itself when
 * done.
 */
package com.example.beatmonkey.crystal

import androidx.media3.cast.CastPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastDescriptor
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastPlaybackAdapter
import com.example.beatmonkey.crystal.cast.CastQueueMutationController
import com.example.beatmonkey.crystal.cast.CastRemotePlayIntentController
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.sonos.SonosJournalLeaseLifecycle
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackAdapter
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosRemotePlayIntentController
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import com.example.beatmonkey.crystal.sonos.SonosWriteAheadJournalStore
import com.example.beatmonkey.crystal.util.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PlaybackService : MediaLibraryService() {

    private var tracklistFetchJob: Job? = null
    /**
     * Main-thread scope with a SupervisorJob, so one failing child does not cancel its siblings;
     * onDestroy does not cancel it directly but hands it to cancelAndCloseAfterChildren.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Kept apart from serviceScope so destroy-time cleanup can run on IO. Both branches in
     * onDestroy cancel it in a finally block, so it serves only one cleanup pass per service
     * instance.
     */
    private val lifecycleCleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var mediaLibrarySession: MediaLibrarySession? = null
    internal val castCoordinator = CastTransferCoordinator()
    internal val sonosCoordinator = SonosTransferCoordinator()
    internal val sonosOperationGate = SonosOutputOperationGate()
    /**
     * The lambdas read castCoordinator state at call time rather than at construction.
     * onStopLocalPlayback uses the lateinit activePlayer, which throws if it is invoked before
     * activePlayer is assigned.
     */
    internal val castIntentController = CastRemotePlayIntentController(
        coordinator = castCoordinator,
        bypassStableHash = CastDescriptor::destinationHash,
        isRemoteTransferActive = { castCoordinator.isActive() },
        onStopLocalPlayback = { activePlayer.stop() },
    )
    internal val castQueueController = CastQueueMutationController<MediaItem>(
        isRemoteTransferActive = { castCoordinator.isActive() },
    )
    private var transferJob: Job? = null
    private var castPlaybackAdapter: CastPlaybackAdapter? = null
    internal var sonosPlaybackAdapter: SonosPlaybackAdapter? = null
    internal lateinit var sonosTargetOrchestrator: SonosTargetTransactionOrchestrator
    internal lateinit var sonosEngine: SonosPlaybackEngine
    internal lateinit var sonosIntentController: SonosRemotePlayIntentController
    private var sonosTransferJob: Job? = null
    private var sonosDisconnectJob: Job? = null
    /**
     * Deferred cleanup batch. onDestroy takes it into a local and passes it to
     * executeLifecycleDestroyCleanup rather than cancelling it.
     */
    internal var activeSonosCleanupJob: Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>? = null
    private var sonosMonitorJob: kotlinx.coroutines.Job? = null
    private var sonosUncertainMonitorJob: kotlinx.coroutines.Job? = null
    private var sonosJournalStore: SonosWriteAheadJournalStore? = null
    private var lastActiveSonosSnapshot: CastTransferPolicy.Snapshot? = null
    /**
     * Lateinit, so onDestroy checks isInitialized before removing playerListener from it.
     */
    private lateinit var activePlayer: Player

    private lateinit var playerListener: Player.Listener
    private lateinit var sonosServiceDelegate: SonosManager.SonosServiceDelegate

    // Player instances for local (ExoPlayer) and remote (CastPlayer) playback.
    internal lateinit var exoPlayer: ExoPlayer
    internal var castPlayer: CastPlayer? = null

    /**
     * Volatile so that the write in onDestroy is visible to reads of this flag from other threads.
     */
    @Volatile
    private var isServiceDestroyed = false

    override fun onDestroy() {
        // Set before any teardown step, so readers on other threads see the service as destroyed
        // for the whole of the teardown.
        isServiceDestroyed = true
        stopPerTrackMetadataTicker()
        tracklistFetchJob?.cancel()
        tracklistFetchJob = null
        DiagnosticsStore.updateSessionStatus(false, false, false)
        DebugLogger.log("PlaybackService", "Service destroyed")

        sonosOperationGate.invalidateForLifecycle()
        persistSonosSnapshotOnLifecycleCleanup()
        SonosManager.detachServiceDelegate(sonosServiceDelegate)
        SonosManager.updatePlaybackState(false, false, null)
        // Each job and the journal store is copied to a local and its field nulled. The later
        // coroutine then works only on these captured values. Only the transfer job is cancelled
        // here; the disconnect and cleanup jobs are passed on uncancelled.
        val localSonosTransferJob = sonosTransferJob
        sonosTransferJob = null
        localSonosTransferJob?.cancel()
        val localSonosDisconnectJob = sonosDisconnectJob
        sonosDisconnectJob = null
        val localSonosCleanupJob = activeSonosCleanupJob
        activeSonosCleanupJob = null
        val localSonosJournalStore = sonosJournalStore
        sonosJournalStore = null
        // Remote Sonos work may still need cleanup once the service is gone.
        val hadSonosTargetActivity =
            isSonosTargetActive() ||
                localSonosTransferJob != null ||
                localSonosDisconnectJob != null ||
                localSonosCleanupJob != null ||
                (::sonosEngine.isInitialized &&
                    (sonosEngine.hasUnresolvedRemoteJournal() ||
                        sonosEngine.state.value.speaker != null))
        // Cancel Sonos refresh monitors
        sonosMonitorJob?.cancel()
        sonosMonitorJob = null
        sonosUncertainMonitorJob?.cancel()
        sonosUncertainMonitorJob = null
        SonosManager.setUncertainRetrying(false)
        clearSonosStagingAndRestoreLocalVolume()
        // Lateinit guard; without it onDestroy would throw if the controller was never assigned.
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        sonosCoordinator.resetToLocal()
        lastActiveSonosSnapshot = null
        cancelPendingCastTimeout()
        detachPendingCastPlayerListener()
        clearPendingCastLoadState()
        castQueueController.setPlannedCastQueue(null)
        clearCastStagingAndRestoreLocalVolume()
        castIntentController.resetIntents()
        castCoordinator.clearDeferredTransferFlags()
        castCoordinator.clearAbortedRemoteTracking()
        CastManager.setRemoteMediaObserver(null)
        transferJob?.cancel()
        transferJob = null
        // Guard so a service destroyed before activePlayer was assigned does not throw on listener
        // removal.
        if (::activePlayer.isInitialized) {
            activePlayer.removeListener(playerListener)
        }

        // The session is released and cleared before the players it may reference are released.
        mediaLibrarySession?.run {
            release()
            mediaLibrarySession = null
        }
        sonosPlaybackAdapter?.release()
        sonosPlaybackAdapter = null
        if (::exoPlayer.isInitialized) {
            exoPlayer.release()
        }
        CastManager.release()
        castPlaybackAdapter = null
        castPlayer = null
        // The full destroy cleanup runs only when Sonos activity was seen and the orchestrator
        // exists. Both branches close the captured journal store through
        // cancelAndCloseAfterChildren on serviceScope; if the store was null, close is skipped.
        if (hadSonosTargetActivity && ::sonosTargetOrchestrator.isInitialized) {
            lifecycleCleanupScope.launch {
                try {
                    try {
                        sonosTargetOrchestrator.executeLifecycleDestroyCleanup(
                            localSonosTransferJob,
                            localSonosDisconnectJob,
                            localSonosCleanupJob,
                        )
                    } finally {
                        // The inner finally closes the journal even when
                        // executeLifecycleDestroyCleanup throws or is cancelled.
                        SonosJournalLeaseLifecycle.cancelAndCloseAfterChildren(serviceScope) {
                            localSonosJournalStore?.close()
                        }
                    }
                } finally {
                    // The outer finally cancels the cleanup scope even if closing the journal
                    // fails.
                    lifecycleCleanupScope.cancel()
                }
            }
        } else {
            lifecycleCleanupScope.launch {
                try {
                    SonosJournalLeaseLifecycle.cancelAndCloseAfterChildren(serviceScope) {
                        localSonosJournalStore?.close()
                    }
                } finally {
                    lifecycleCleanupScope.cancel()
                }
            }
        }
        // Called after the cleanup coroutine is launched but without waiting for it, so that
        // coroutine may still be running once the service is gone.
        super.onDestroy()
    }
}
