/*
 * Moves local playback onto a Cast receiver in two phases. First it asks
 * CastTransferPolicy.prepareTransferToCast for a queue plan, supplying server lookups and URL
 * builders. Then, on a Ready decision, it checks again that the generation, the session and the
 * local queue still match before it hands off to executeCastQueueLoad. The generation captured at
 * the start is compared with castCoordinator.generation throughout, so a newer transfer or a lost
 * session makes this one stand down. Every exit that does not load the queue calls
 * clearCastStagingAndRestoreLocalVolume, and failures also clear the Cast-active flag and report
 * an error so local playback continues.
 */
package com.example.beatmonkey.crystal

import androidx.media3.cast.CastPlayer
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.Sanitizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaybackService.runTransferToCast(
    baselineSnapshot: CastTransferPolicy.Snapshot,
    generation: Long,
    targetCastPlayer: CastPlayer,
    baselineMediaIds: List<String>,
    preservedStagedPlayWhenReady: Boolean
) {
    // Resolve the Cast queue from the server before anything is sent to the receiver.
    val decision = try {
        prepareCastTransfer(baselineSnapshot, generation) {
            targetCastPlayer.isCastSessionAvailable && CastManager.remoteMediaClient != null
        }
    } catch (e: CancellationException) {
        // Staging is cleaned up before rethrowing so a cancelled coroutine leaves no half-prepared
        // Cast state. This catch must precede the Throwable catch, which would otherwise swallow
        // the cancellation.
        clearCastStagingAndRestoreLocalVolume()
        throw e
    } catch (t: Throwable) {
        clearCastStagingAndRestoreLocalVolume()
        // Only the exception class name is logged, never its message.
        DebugLogger.log("Cast", "Cast transfer error (${t::class.java.simpleName})")
        CastManager.setCastPlaybackActive(false)
        CastManager.reportError("Cast-overdracht mislukt; lokaal afspelen blijft actief")
        return
    }

    try {
        when (decision) {
            is CastTransferPolicy.Decision.Cancelled -> {
                // A cancelled decision is a silent stand-down: no error is reported and the
                // Cast-active flag is left as it is.
                clearCastStagingAndRestoreLocalVolume()
                DebugLogger.log("Cast", "Cast transfer cancelled (stale generation or session lost)")
            }
            is CastTransferPolicy.Decision.Rejected -> {
                clearCastStagingAndRestoreLocalVolume()
                // The policy's reason is limited to 140 characters before it is logged and shown
                // to the user.
                val reason = Sanitizer.sanitize(decision.reason, maxLength = 140)
                DebugLogger.log("Cast", "Cast transfer rejected: $reason")
                CastManager.setCastPlaybackActive(false)
                CastManager.reportError(reason)
            }

            is CastTransferPolicy.Decision.Ready -> {
                // Do not load the Cast queue while an add of media items is still in flight.
                if (castCoordinator.hasInFlightAddMediaItems()) {
                    clearCastStagingAndRestoreLocalVolume()
                    // Only mark the transfer as deferred when Cast is not yet the active target.
                    if (!isCastTargetActive() && targetCastPlayer.isCastSessionAvailable) {
                        // The deferral is recorded only when Cast is not already the active target
                        // and a session exists, because otherwise there is nothing to resume after
                        // the add completes.
                        castCoordinator.markTransferDeferredAfterAdd()
                    }
                    DebugLogger.log("Cast", "Cast transfer deferred before queueLoad (in-flight add)")
                    return
                }
                // Re-check generation and session before dispatching the queue load.
                val remoteClient = CastManager.remoteMediaClient
                // The transfer aborts if the remote client has disappeared, if the policy refuses
                // to commit for this generation or session, or if Cast is already the active
                // target, which prevents a second queue load.
                if (remoteClient == null || !CastTransferPolicy.shouldCommitTransfer(
                        expectedGeneration = generation,
                        currentGeneration = castCoordinator.generation,
                        target = CastTransferPolicy.Target.CAST_REMOTE,
                        isCastSessionReady = targetCastPlayer.isCastSessionAvailable
                    ) || isCastTargetActive()
                ) {
                    clearCastStagingAndRestoreLocalVolume()
                    DebugLogger.log("Cast", "Cast transfer aborted before queueLoad (stale or session lost)")
                    return
                }
                // Detect local queue changes made while the Cast queue was being resolved.
                val currentLocalSnapshot = captureSnapshot(exoPlayer)
                val currentLocalIds = currentLocalSnapshot.items.map { it.mediaId }
                // List equality is order-sensitive, so a reorder counts as a change: a baseline of
                // [a, b] against a current queue of [b, a] invalidates the plan.
                if (currentLocalIds != baselineMediaIds) {
                    DebugLogger.log("Cast", "Local queue changed during Cast resolution; invalidating stale transfer")
                    // A new transferToCast call starts from a fresh snapshot; this run returns at
                    // once so the two attempts do not both load.
                    if (currentLocalSnapshot.items.isNotEmpty() && targetCastPlayer.isCastSessionAvailable) {
                        // Restart the transfer with the current local queue.
                        transferToCast(targetCastPlayer)
                    } else {
                        clearCastStagingAndRestoreLocalVolume()
                    }
                    return
                }
                // A plan is committed only if every local item survived resolution and none of
                // them is local-only. For example, 5 baseline ids against a 4-item plan ends in
                // the error below.
                if (decision.plan.items.size == baselineMediaIds.size && !CastTransferPolicy.hasLocalOnlyCastItem(decision.plan.items)) {
                    // Start values come from the current local snapshot, not the baseline. An
                    // index of 7 in a 5-item plan becomes 4, a negative position becomes 0, and
                    // playback starts if either the local player or the preserved staged flag
                    // wants it.
                    val localPlan = decision.plan.copy(
                        startIndex = currentLocalSnapshot.currentIndex.coerceIn(0, decision.plan.items.lastIndex),
                        positionMs = currentLocalSnapshot.positionMs.coerceAtLeast(0L),
                        playWhenReady = currentLocalSnapshot.playWhenReady || preservedStagedPlayWhenReady
                    )
                    // Staging cleanup is skipped on this path because executeCastQueueLoad takes
                    // over the staged state.
                    executeCastQueueLoad(
                        generation = generation,
                        targetCastPlayer = targetCastPlayer,
                        liveRmc = remoteClient,
                        plan = localPlan,
                        loadKind = CastTransferCoordinator.LoadKind.TRANSFER_TO_CAST
                    )
                    return
                }
                // The full queue cannot be moved to the Cast device.
                clearCastStagingAndRestoreLocalVolume()
                CastManager.setCastPlaybackActive(false)
                CastManager.reportError("Volledige wachtrij kan niet naar Cast-apparaat worden overgedragen")
                return
            }
        }
    } catch (e: CancellationException) {
        clearCastStagingAndRestoreLocalVolume()
        throw e
    } catch (t: Throwable) {
        // This catch mirrors the first phase's handler, so an error after resolution also falls
        // back to local playback.
        clearCastStagingAndRestoreLocalVolume()
        DebugLogger.log("Cast", "Cast transfer error (${t::class.java.simpleName})")
        CastManager.setCastPlaybackActive(false)
        CastManager.reportError("Cast-overdracht mislukt; lokaal afspelen blijft actief")
    }
}

/** The transfer's first phase: the Cast queue plan for [snapshot], each item resolved to a stream on the music server. */
internal suspend fun PlaybackService.prepareCastTransfer(
    snapshot: CastTransferPolicy.Snapshot,
    generation: Long,
    isCastSessionReady: () -> Boolean
): CastTransferPolicy.Decision {
    // The server URL is read once and passed into the policy, and a fresh repository is built
    // for each transfer attempt.
    val serverUrl = NavidromeClient.preferencesManager.serverUrl
    val repository = LivesetRepository(NavidromeClient.getApiService())
    // isGenerationCurrent reads the coordinator's live generation, so the policy can notice a
    // superseding transfer between its suspending fetches. Only the album-songs fetch is moved
    // to Dispatchers.IO; the song fetch runs on the caller's dispatcher.
    return CastTransferPolicy.prepareTransferToCast(
        snapshot = snapshot,
        serverUrl = serverUrl,
        generation = generation,
        isGenerationActive = { it == castCoordinator.generation },
        isCastSessionReady = isCastSessionReady,
        getSong = { songId -> fetchSongResult(repository, songId) },
        getAlbumSongs = { livesetId -> fetchAlbumSongsOnIo(repository, livesetId) },
        authenticatedStream = { NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to it)) },
        coverArtUrl = { NavidromeClient.getCoverArtUrl(it, 300) }
    )
}
