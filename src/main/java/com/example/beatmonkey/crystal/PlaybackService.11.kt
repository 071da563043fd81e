/*
 * Bridges the service's local ExoPlayer and a Sonos playback engine. Engine state updates are
 * collected on a main-dispatcher scope and forwarded to the transfer coordinator, and to session
 * and diagnostics refreshes while remote playback is active. Discrete engine events reset play
 * intents and report sanitized errors. Handoff to a speaker is staged through the volume policy,
 * which mutes and pauses the local player through callbacks that set isPausingSourceForSonosCommit
 * while the pause runs. Media items need a public, non-local stream URL before they go to Sonos.
 */
package com.example.beatmonkey.crystal

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.sonos.SonosEndpointPolicy
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosPlaybackAdapter
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine.SonosEngineEvent
import com.example.beatmonkey.crystal.sonos.SonosRemotePlayIntentController
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import com.example.beatmonkey.crystal.sonos.SonosTransportError
import com.example.beatmonkey.crystal.sonos.SonosTransportException
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.Sanitizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PlaybackService : MediaLibraryService() {

    /**
     * The staging helpers check isInitialized before touching the player, because they can run
     * before the player has been created.
     */
    private lateinit var exoPlayer: ExoPlayer
    /**
     * Must be assigned before startSonosStateMonitor runs or a CommandFailed event arrives, since
     * both read it without an initialization check.
     */
    private lateinit var sonosEngine: SonosPlaybackEngine
    /**
     * Each monitor job is kept so that restarting the monitor cancels the previous collector
     * instead of adding a second one.
     */
    private var sonosMonitorJob: Job? = null
    private var sonosUncertainMonitorJob: Job? = null
    private lateinit var sonosIntentController: SonosRemotePlayIntentController
    /**
     * Nullable; diagnostics refresh on track advance or queue end only when an adapter is set.
     */
    private var sonosPlaybackAdapter: SonosPlaybackAdapter? = null

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the monitors and the other
     * launches, and Dispatchers.Main keeps their work on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val sonosCoordinator = SonosTransferCoordinator()
    private val stagingVolumePolicy = PlaybackStagingVolumePolicy()
    /**
     * True only while a staging callback's pause() runs. The try/finally resets it even if pause
     * throws, so code reacting to that pause can tell it apart from other pauses.
     */
    private var isPausingSourceForSonosCommit = false

    /**
     * Starts listening for Sonos state changes.
     */
    private fun startSonosStateMonitor() {
        sonosUncertainMonitorJob?.cancel()
        sonosUncertainMonitorJob = serviceScope.launch {
            // Each emission is collected and discarded.
            sonosEngine.uncertainCleanupSpeakers.collect { }
        }

        sonosMonitorJob?.cancel()
        sonosMonitorJob = serviceScope.launch {
            sonosEngine.state.collect { state ->
                runOnMainLooper {
                    DebugDump.record(
                        state.toString(),
                        additionalData = mapOf("source" to "SonosState")
                    )

                    // Playback counts as present if any one of the three holds. For example, a
                    // state with no speaker but one queued item still gives hasPlayback = true.
                    val hasPlayback = state.speaker != null || state.queue.isNotEmpty() || state.activeMediaId != null
                    serviceScope.launch {
                        // Launched as its own coroutine so that the coordinator update runs apart
                        // from the rest of this main-looper block.
                        sonosCoordinator.setActive(state.speaker, hasPlayback = hasPlayback)
                    }

                    // Session state and diagnostics are refreshed from Sonos state only while
                    // remote playback is active.
                    if (isRemotePlaybackActive) {
                        serviceScope.launch {
                            updateMediaSessionState()
                            updateDiagnostics()
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles discrete Sonos engine events.
     */
    private fun handleSonosEngineEvent(event: SonosEngineEvent) {
        runOnMainLooper {
            when (event) {
                is SonosEngineEvent.TrackAdvanced -> {
                    DebugLogger.log("Sonos", "Track advanced to index=${event.index}, id=${event.media.mediaId}")
                    sonosPlaybackAdapter?.let { updateDiagnosticsForActivePlayer(it) }
                }
                is SonosEngineEvent.QueueEnded -> {
                    DebugLogger.log("Sonos", "Sonos queue ended (last=${event.lastMedia?.mediaId})")
                    if (::sonosIntentController.isInitialized) {
                        // Intents are reset on queue end, takeover and disconnect alike, passing
                        // along whether add-media requests are still in flight.
                        sonosIntentController.resetIntents(sonosCoordinator.hasInFlightAddMediaItems())
                    }
                    sonosPlaybackAdapter?.let { updateDiagnosticsForActivePlayer(it) }
                }
                is SonosEngineEvent.ExternalTakeoverDetected -> {
                    DebugLogger.log("Sonos", "External Sonos takeover detected (expected=${event.expectedMedia?.mediaId})")
                    if (::sonosIntentController.isInitialized) {
                        sonosIntentController.resetIntents(sonosCoordinator.hasInFlightAddMediaItems())
                    }
                    SonosManager.reportError(
                        "Afspelen op Sonos extern overgenomen"
                    )
                }
                is SonosEngineEvent.CommandFailed -> {
                    val msg = Sanitizer.sanitize(event.error.userMessage, 160)
                    DebugLogger.log("Sonos", "CommandFailed(${event.action}): $msg")
                    SonosManager.reportError(msg)

                    // On a pinning failure, the engine's current speaker is used first and the
                    // coordinator's active speaker second.
                    if (event.error is SonosTransportError.TlsPinningError) {
                        val speakerToSave = sonosEngine.state.value.speaker ?: sonosCoordinator.activeSpeaker
                        // alreadyPending is true when a pending trust challenge already targets
                        // this speaker's coordinator IP, so repeated pinning failures on one host
                        // launch only one challenge. With no speaker it is false, and the null
                        // check below still skips the launch.
                        val alreadyPending = speakerToSave?.let { 
                            SonosManager.pendingTrustChallenge.value?.hostIp == it.coordinatorIp 
                        } ?: false
                        if (speakerToSave != null && !alreadyPending) {
                            serviceScope.launch {
                                handleSonosTrustChallenge(speakerToSave)
                            }
                        }
                    }
                }
                is SonosEngineEvent.Disconnected -> {
                    DebugLogger.log("Sonos", "Sonos engine disconnected (speaker=${event.snapshot.speaker?.roomName})")
                    if (::sonosIntentController.isInitialized) {
                        sonosIntentController.resetIntents(sonosCoordinator.hasInFlightAddMediaItems())
                    }
                }
            }
        }
    }

    private fun beginStagingSonosEmptyQueue() {
        // When the player does not exist yet, wasPlaying is false and the policy is told the
        // player is uninitialized.
        val wasPlaying = if (::exoPlayer.isInitialized) exoPlayer.playWhenReady else false
        stagingVolumePolicy.beginSonosStaging(
            playerInitialized = ::exoPlayer.isInitialized,
            wasPlaying = wasPlaying,
            setCommitVolume = { exoPlayer.volume = 0f },
            pauseSource = {
                isPausingSourceForSonosCommit = true
                try {
                    exoPlayer.pause()
                } finally {
                    isPausingSourceForSonosCommit = false
                }
            }
        )
    }

    /**
     * Returns the policy's Boolean result unchanged. The pause callback sets the commit flag just
     * like staging does, and reclaiming the source restores full local volume.
     */
    private fun handleStagedSonosPlayWhenReadyChanged(playWhenReady: Boolean): Boolean {
        return stagingVolumePolicy.handleSonosPlayWhenReadyChanged(
            playWhenReady = playWhenReady,
            stagedSpeakerActive = sonosCoordinator.hasStagedSpeaker(),
            onSourcePauseForStagedResume = {
                isPausingSourceForSonosCommit = true
                try {
                    exoPlayer.pause()
                } finally {
                    isPausingSourceForSonosCommit = false
                }
            },
            onSourceReclaimed = {
                if (::exoPlayer.isInitialized) exoPlayer.volume = 1f
            }
        )
    }

    private fun clearSonosStagingAndRestoreLocalVolume() {
        // Volume is restored to 1 only if the player exists, so clearing staging before player
        // creation is a no-op for volume.
        stagingVolumePolicy.clearSonosStaging(
            restoreLocalVolume = {
                if (::exoPlayer.isInitialized) exoPlayer.volume = 1f
            }
        )
    }

    private fun isValidSonosResolvedMediaItem(mediaItem: MediaItem): Boolean {
        // The URL is taken from the playback URI first, then the request metadata URI, then a
        // non-blank "audioUrl" extra. If none is found, the item is rejected.
        val rawUrl = mediaItem.localConfiguration?.uri?.toString()
            ?: mediaItem.requestMetadata.mediaUri?.toString()
            ?: mediaItem.mediaMetadata.extras?.getString("audioUrl")?.takeIf { it.isNotBlank() }
            ?: return false
        // Local-only URIs are rejected before policy validation runs.
        if (CastTransferPolicy.isLocalOnlyUri(rawUrl)) return false
        return try {
            // Validation signals failure by throwing. Only PolicyViolationException is turned into
            // false, so any other exception propagates to the caller.
            SonosEndpointPolicy.validatePublicStreamUrl(rawUrl)
            true
        } catch (_: SonosEndpointPolicy.PolicyViolationException) {
            false
        }
    }

    /**
     * Known error types give their own message, sanitized and capped at 160 characters, with a
     * fixed fallback when the result is blank. Any other throwable gets the fallback, so raw
     * exception text never reaches the user.
     */
    private fun safeUserSonosError(error: Throwable): String {
        return when (error) {
            is SonosTransportException -> Sanitizer.sanitize(error.error.userMessage, 160)
                .ifBlank { "Sonos afspeelfout" }
            is SonosEndpointPolicy.PolicyViolationException -> Sanitizer.sanitize(error.message, 160)
                .ifBlank { "Track kan niet op Sonos-speaker worden afgespeeld" }
            is PlaybackStreamResolver.ResolutionException -> Sanitizer.sanitize(error.message, 160)
                .ifBlank { "Track kan niet op Sonos-speaker worden afgespeeld" }
            else -> "Track kan niet op Sonos-speaker worden afgespeeld"
        }
    }

}
