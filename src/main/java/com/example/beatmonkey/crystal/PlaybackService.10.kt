/*
 * Lets Sonos transfer code drive the service's local ExoPlayer, optional CastPlayer and lazily
 * created Sonos adapter through a host object built by createSonosTargetTransactionHost. Each host
 * callback reads or changes the service's fields: it switches the active player, loads a
 * switchback plan into ExoPlayer, pushes resolved items to the Sonos adapter, or stages a handoff
 * to Cast. Most callbacks first check isServiceDestroyed and whether the lateinit players are
 * initialized, so calls that arrive after teardown or before setup do nothing. Pause flags are
 * raised only around a single pause and cleared in finally blocks, and manager state and errors go
 * out through SonosManager.
 */
package com.example.beatmonkey.crystal

import android.os.SystemClock
import androidx.media3.cast.CastPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackAdapter
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosRemotePlayIntentController
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionHost
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import com.example.beatmonkey.crystal.sonos.SonosTransferPolicy
import com.example.beatmonkey.crystal.util.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// The Sonos target transaction host lets the Sonos transfer code switch playback between the
// local player, Cast and Sonos and report the outcome back to the service.
class PlaybackService : MediaLibraryService() {

    /**
     * Host callbacks test ::exoPlayer.isInitialized before touching this, so they can be called
     * before it is assigned without throwing.
     */
    lateinit var exoPlayer: ExoPlayer
    var castPlayer: CastPlayer? = null
    var sonosPlaybackAdapter: SonosPlaybackAdapter? = null
    lateinit var sonosEngine: SonosPlaybackEngine
    lateinit var sonosIntentController: SonosRemotePlayIntentController
    /**
     * Stays null until a player is chosen, and switchActivePlayerToExo only switches when it is
     * already non-null.
     */
    private var activePlayer: Player? = null
    /**
     * True only while the local source is paused for a Cast handoff; the try/finally around the
     * staging call clears it even if that call throws.
     */
    private var isPausingSourceForCastCommit = false
    /**
     * True only for the length of the exoPlayer.pause() call in pauseLocalSourceForSonosTransfer,
     * and reset in a finally block.
     */
    var isPausingSourceForSonosCommit = false
    /**
     * Volatile so a teardown write is seen at once by host callbacks that run on another thread.
     */
    @Volatile private var isServiceDestroyed = false
    /**
     * Written only through the host's updateLastActiveSonosSnapshot.
     */
    private var lastActiveSonosSnapshot: CastTransferPolicy.Snapshot? = null

    /**
     * Holds the media id of a loaded switchback plan's start item; getOrNull leaves it null when
     * startIndex is out of range, so startIndex 5 with three items gives null.
     */
    private var suppressAutoResumeForSwitchbackMediaId: String? = null

    /**
     * SupervisorJob keeps a failed child launch, such as the TLS pinning report, from cancelling
     * the scope's other coroutines.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val sonosCoordinator = SonosTransferCoordinator()
    val sonosOperationGate = SonosOutputOperationGate()
    private val stagingVolumePolicy = PlaybackStagingVolumePolicy()

    /**
     * Builds a new host object on every call; all of them share the service's fields.
     */
    private fun createSonosTargetTransactionHost(): SonosTargetTransactionHost = object : SonosTargetTransactionHost {
        override fun isSonosTargetActive(): Boolean = this@PlaybackService.isSonosTargetActive()
        override fun isCastTargetActive(): Boolean = this@PlaybackService.isCastTargetActive()
        // Needs both a castPlayer that reports an available session and a non-null remote media
        // client; a null castPlayer gives false.
        override fun isCastSessionReady(): Boolean = castPlayer?.isCastSessionAvailable == true && CastManager.remoteMediaClient != null
        // Returns null when there is no adapter or when its queue is empty, so an idle Sonos queue
        // is never captured.
        override fun captureSonosAdapterSnapshot(): CastTransferPolicy.Snapshot? = sonosPlaybackAdapter?.takeIf { it.mediaItemCount > 0 }?.let(::captureSnapshot)
        override fun clearLocalStagingAndRestoreVolume() = this@PlaybackService.clearSonosStagingAndRestoreLocalVolume()
        override fun switchActivePlayerToExo() {
            if (isServiceDestroyed) return
            if (::sonosIntentController.isInitialized) sonosIntentController.onClearOrStop()
            // Uses an identity check on activePlayer, so a service that has never chosen a player
            // stays unswitched.
            if (::exoPlayer.isInitialized && activePlayer !== null) switchActivePlayer(exoPlayer)
        }
        override fun applyLocalSwitchbackPlan(plan: SonosTransferPolicy.LocalSwitchbackPlan?) {
            if (!isServiceDestroyed && ::exoPlayer.isInitialized) {
                // A null plan means there is nothing to restore, so the local player is only held
                // paused.
                if (plan != null) {
                    val items = plan.items.map { queueItemToMediaItem(it, forCast = false) }
                    suppressAutoResumeForSwitchbackMediaId = plan.items.getOrNull(plan.startIndex)?.mediaId
                    exoPlayer.setMediaItems(items, plan.startIndex, plan.positionMs)
                    exoPlayer.prepare()
                    // Stay paused while the remote cleanup outcome is uncertain.
                    exoPlayer.playWhenReady = if (sonosEngine.hasUncertainRemoteCleanup()) false else plan.playWhenReady
                } else {
                    exoPlayer.playWhenReady = false
                }
                updateDiagnosticsForActivePlayer(exoPlayer)
            }
        }
        override fun switchActivePlayerToSonos(
            speaker: SonosDiscoveredSpeaker,
            resolvedItems: List<SonosTransferPolicy.ResolvedQueueItem>,
            startIndex: Int,
            positionMs: Long,
            playWhenReady: Boolean
        ) {
            if (isServiceDestroyed) return
            // Items are built with forCast = true for the remote speaker, unlike the local
            // switchback paths.
            val remoteItems = resolvedItems.map { queueItemToMediaItem(it.queueItem, forCast = true) }
            val sonos = ensureSonosPlaybackAdapter()
            // The intent controller hears of the commit before the adapter receives its items and
            // becomes the active player.
            if (::sonosIntentController.isInitialized) sonosIntentController.onCommitted(playWhenReady)
            sonos.syncMediaItems(remoteItems)
            switchActivePlayer(sonos)
            updateDiagnosticsForActivePlayer(sonos)
        }
        override fun handoffToCastAfterDisconnect(
            plan: SonosTransferPolicy.LocalSwitchbackPlan?,
            remoteConfirmedStoppedOrPaused: Boolean
        ) {
            if (isServiceDestroyed || !::exoPlayer.isInitialized) return
            if (::sonosIntentController.isInitialized) sonosIntentController.onClearOrStop()
            // Cast becomes a target only when a session is available; otherwise the plan is just
            // loaded into ExoPlayer and left paused.
            val targetCast = castPlayer?.takeIf { it.isCastSessionAvailable }
            if (plan != null) {
                val items = plan.items.map { queueItemToMediaItem(it, forCast = false) }
                suppressAutoResumeForSwitchbackMediaId = plan.items.getOrNull(plan.startIndex)?.mediaId
                exoPlayer.setMediaItems(items, plan.startIndex, plan.positionMs)
                exoPlayer.prepare()
                // ExoPlayer always starts paused here, whatever plan.playWhenReady says.
                exoPlayer.playWhenReady = false
                // Cast takes over only when a session exists, a remote client exists and the
                // remote side confirmed it stopped or paused.
                if (targetCast != null && CastManager.remoteMediaClient != null && remoteConfirmedStoppedOrPaused) {
                    if (plan.playWhenReady) {
                        // Keep the local source paused while staging the Sonos-to-Cast handoff.
                        exoPlayer.playWhenReady = false
                        isPausingSourceForCastCommit = true
                        // The flag marks only the span of the staging call and is reset even if
                        // that call throws.
                        try { stagingVolumePolicy.prepareSonosToCastHandoff(true) }
                        finally { isPausingSourceForCastCommit = false }
                    }
                    transferToCast(targetCast)
                }
            } else {
                exoPlayer.playWhenReady = false
                // With no plan there is nothing to stage, so control goes straight to Cast under
                // the same three conditions.
                if (targetCast != null && CastManager.remoteMediaClient != null && remoteConfirmedStoppedOrPaused) transferToCast(targetCast)
            }
            updateDiagnosticsForActivePlayer(exoPlayer)
        }
        override fun publishManagerState(active: Boolean, connecting: Boolean, speaker: SonosDiscoveredSpeaker?, volume: Int?, isMuted: Boolean?) {
            SonosManager.updatePlaybackState(active, connecting, speaker, volume, isMuted)
        }
        override fun updateLastActiveSonosSnapshot(snapshot: CastTransferPolicy.Snapshot?) { lastActiveSonosSnapshot = snapshot }
        override fun reportError(message: String) = SonosManager.reportError(message)
        override fun clearError() = SonosManager.clearError()
        // Runs on the main-thread service scope instead of blocking the caller.
        override fun onTlsPinningError(speaker: SonosDiscoveredSpeaker) { serviceScope.launch { SonosManager.onTlsPinningError(speaker) } }
        override fun resolveLocalUri(item: CastTransferPolicy.QueueItem): String = resolveLocalFileOrFallbackUri(item)
        // Reads the server URL at call time and builds a fresh repository each call; generation
        // and isGenerationActive pass through so the policy can drop stale preparations.
        override suspend fun prepareTransferToSonos(snapshot: CastTransferPolicy.Snapshot, generation: Long, isGenerationActive: (Long) -> Boolean): SonosTransferPolicy.TransferPreparation {
            val baseUrl = NavidromeClient.preferencesManager.serverUrl
            val repository = LivesetRepository(NavidromeClient.apiService)
            return SonosTransferPolicy.prepareTransferToSonos(
                snapshot,
                baseUrl,
                generation,
                isGenerationActive,
                repository::loadSongs,
                repository::loadCoverItems,
                { songId -> NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to songId)) },
                { coverId -> NavidromeClient.getCoverArtUrl(coverId, 300) }
            )
        }
        // elapsedRealtime is monotonic, so timings stay correct if the wall clock changes.
        override fun clockMs(): Long = SystemClock.elapsedRealtime()
        override fun safeErrorMessage(error: Throwable): String = safeUserSonosError(error)
        override fun log(message: String) = DebugLogger.log("Sonos", message)
        // Returns null before ExoPlayer is set up, which differs from an empty list for an empty
        // queue.
        override fun currentLocalMediaIds(): List<String>? = if (::exoPlayer.isInitialized) currentMediaIdsOf(exoPlayer) else null
        override fun captureLocalExoSnapshot(): CastTransferPolicy.Snapshot? = if (::exoPlayer.isInitialized) captureSnapshot(exoPlayer) else null
        override fun hasInFlightAddMediaItems(): Boolean = sonosCoordinator.hasInFlightAddMediaItems()
        override fun stageSpeakerForNextQueue(speaker: SonosDiscoveredSpeaker) = sonosCoordinator.stageSpeakerForNextQueue(speaker)
        // Nothing happens when playback is already paused, and the flag is left unchanged in that
        // case.
        override fun pauseLocalSourceForSonosTransfer() {
            if (::exoPlayer.isInitialized && exoPlayer.playWhenReady) {
                isPausingSourceForSonosCommit = true
                try { exoPlayer.pause() } finally { isPausingSourceForSonosCommit = false }
            }
        }
        override fun onTransferRestartRequired(speaker: SonosDiscoveredSpeaker) {
            // A restart is skipped once the service is destroyed or while the gate reports a
            // disconnect in progress.
            if (!isServiceDestroyed && !sonosOperationGate.isDisconnecting) transferToSonos(speaker)
        }
        override fun onTransferCommittedDiagnostics() { sonosPlaybackAdapter?.let(::updateDiagnosticsForActivePlayer) }
        override fun onUncertainCleanupRetryFinished(outcome: SonosTargetTransactionOrchestrator.UncertainRetryOutcome, message: String?) {
            // The message is published only for a RESOLVED outcome; any other outcome publishes
            // null.
            SonosManager.publishUncertainRecoveryNotice(message.takeIf { outcome == SonosTargetTransactionOrchestrator.UncertainRetryOutcome.RESOLVED })
        }
    }
}
