/*
 * Finishes a PlaybackService add-media-items request and settles the SettableFuture with the
 * resolved items, or with a cancellation or an error. It first waits for a claimed disconnect and
 * a Sonos cleanup batch. It then blocks the request if Sonos stopping is unconfirmed or the
 * command fence rejects it. Otherwise it resolves the items, checks them against the active or
 * staged Cast or Sonos target, and notifies both intent controllers. Each coordinator gets one
 * onAddMediaItemsFinished through flags shared across try, catch and finally. The finally block
 * then chooses between a deferred Cast transfer, a Sonos disposition and staging cleanup.
 */
package com.example.beatmonkey.crystal

import androidx.media3.common.MediaItem
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosServiceCommandFence
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import com.example.beatmonkey.crystal.util.DebugLogger
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

/**
 * Afronding van `onAddMediaItems`: wacht op een geclaimde disconnect en Sonos-cleanup,
 * resolvet de items, valideert ze tegen het actieve Cast- of Sonos-doel en ruimt daarna
 * de Cast- en Sonos-staging op.
 */
internal suspend fun PlaybackService.addMediaItemsCompletion(
    claimedSuccessorDisconnect: Job?,
    claimedSonosSuccessorTransaction: Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>?,
    mediaItems: List<MediaItem>,
    startedForCast: Boolean,
    startedForSonos: Boolean,
    future: SettableFuture<List<MediaItem>>,
) {
    // These flags are set before each coordinator's onAddMediaItemsFinished call, so the later
    // catch or finally block does not repeat it.
    var castInFlightFinished = false
    var sonosInFlightFinished = false
    // These stay false and 0 on every failure path, so finally treats a failed call like an empty
    // result. For example, a throw during resolution reaches the Sonos step with false and 0 and
    // takes the direct disposition path.
    var hadResolvedItems = false
    var resolvedItemCount = 0
    try {
        // Wacht eerst op een geclaimde disconnect en op de Sonos-cleanup.
        claimedSuccessorDisconnect?.join()
        // This is null when no transaction was claimed, and then only the command fence decides.
        val successorTransactionResult = claimedSonosSuccessorTransaction?.await()
        // An unconfirmed stop yields a fixed message. Otherwise the fence returns either a
        // rejection message or null.
        val sonosSuccessorBlockMessage = when {
            successorTransactionResult != null &&
                !successorTransactionResult.allConfirmedStoppedOrPaused ->
                "Sonos stoppen niet bevestigd; lokaal afspelen geblokkeerd om dubbele audio te voorkomen"

            else -> SonosServiceCommandFence.shouldRejectAddMediaItemsCompletion(
                isSonosTargetActive(),
                sonosOperationGate,
                sonosEngine,
            )
        }
        if (sonosSuccessorBlockMessage != null) {
            // Pauzeer lokaal afspelen voordat de geweigerde completion als fout wordt gemeld.
            if (!isSonosTargetActive() && isLateinitAssigned { exoPlayer } && exoPlayer.playWhenReady) {
                // The flag is raised only for the playWhenReady write and is cleared in finally
                // even if the setter throws.
                isPausingSourceForSonosCommit = true
                try {
                    exoPlayer.playWhenReady = false
                } finally {
                    isPausingSourceForSonosCommit = false
                }
            }
            SonosManager.reportError(sonosSuccessorBlockMessage)
            // This throw lands in the general Exception branch, which fails the future with this
            // message.
            throw PlaybackStreamResolver.ResolutionException(sonosSuccessorBlockMessage)
        }
        // Items are resolved one by one in list order, and the output keeps that order.
        val initialResolvedItems = mediaItems.map { item -> resolveItemToPlayable(item) }
        // Resolve opnieuw als het doel tijdens het resolven is gewisseld.
        val resolvedItems = when {
            // For example, a call started for Cast whose session dropped during resolution gives
            // false ≠ true, so every item is resolved again. Only one re-resolve happens, and a
            // second switch is not rechecked.
            isCastTargetActive() != startedForCast ||
                isSonosTargetActive() != startedForSonos ->
                mediaItems.map { item -> resolveItemToPlayable(item) }

            else -> initialResolvedItems
        }
        if (isCastTargetActive()) {
            // Both the playback URI and the request-metadata URI are checked, and a single
            // local-only item rejects the whole batch.
            val hasLocalItem = resolvedItems.any { item ->
                CastTransferPolicy.isLocalOnlyUri(item.localConfiguration?.uri?.toString()) ||
                    CastTransferPolicy.isLocalOnlyUri(item.requestMetadata.mediaUri?.toString())
            }
            if (hasLocalItem) {
                throw PlaybackStreamResolver.ResolutionException(
                    "Track kan niet op Cast-apparaat worden afgespeeld",
                )
            }
        }
        // Items are also checked when a speaker is only staged, because they may later be handed
        // to it.
        if (isSonosTargetActive() || sonosCoordinator.hasStagedSpeaker()) {
            val hasInvalidSonosItem = resolvedItems.any { item ->
                !isValidSonosResolvedMediaItem(item)
            }
            if (hasInvalidSonosItem) {
                throw PlaybackStreamResolver.ResolutionException(
                    "Track kan niet op Sonos-speaker worden afgespeeld",
                )
            }
        }
        // A local copy lets the null check and the isCastSessionAvailable read in the when below
        // use the same instance.
        val castSessionForEmptyQueue = castPlayer

        // Only the first matching branch runs, so Cast empty-queue staging takes precedence over
        // Sonos.
        when {
            !isCastTargetActive() &&
                castCoordinator.hasDeferredTransfer() &&
                castSessionForEmptyQueue != null &&
                castSessionForEmptyQueue.isCastSessionAvailable -> beginStagingCastEmptyQueue()

            !isRemoteTargetActive() &&
                sonosCoordinator.hasStagedSpeaker() ->
                beginStagingSonosEmptyQueue()

            else -> Unit
        }
        // This passes true when the call started for Cast or Cast became active meanwhile.
        castIntentController.onAddMediaItemsSucceeded(
            startedForCast || isCastTargetActive(),
        )
        // sonosIntentController is lateinit, and this guard skips it instead of throwing while it
        // is still unassigned.
        if (isLateinitAssigned { sonosIntentController }) {
            sonosIntentController.onAddMediaItemsSucceeded(
                startedForSonos || isSonosTargetActive(),
            )
        }
        val resolvedMediaItems = resolvedItems
        // These are recorded only after every check has passed, for use in finally.
        hadResolvedItems = resolvedItems.isNotEmpty()
        resolvedItemCount = resolvedItems.size
        castInFlightFinished = true
        sonosInFlightFinished = true
        castCoordinator.onAddMediaItemsFinished()
        sonosCoordinator.onAddMediaItemsFinished()
        // The future is completed last, after both coordinators have been notified.
        future.set(resolvedMediaItems)
    } catch (error: CancellationException) {
        // Cancellation is caught before the general Exception branch because it is an Exception
        // subtype. This branch cancels the future instead of failing it, reports nothing to the
        // user, and rethrows so the coroutine stays cancelled.
        val startedForAnyRemoteTarget = startedForCast || isCastTargetActive()
        val startedForSonosTarget = startedForSonos || isSonosTargetActive()
        // The returned token is passed on to the failure dispatch. The lambda clears the planned
        // Cast queue unless a Cast load is still pending.
        val castIntentToken = castIntentController.onAddMediaItemsFailureBeforeFinish(
            startedForAnyRemoteTarget,
        ) {
            if (!castCoordinator.hasPendingLoad()) {
                castQueueController.setPlannedCastQueue(null)
            }
        }
        val sonosIntentToken = if (isLateinitAssigned { sonosIntentController }) {
            sonosIntentController.onAddMediaItemsFailureBeforeFinish(startedForSonosTarget)
        } else {
            null
        }
        // Both coordinators are finished before the failure is dispatched.
        if (!castInFlightFinished) {
            castInFlightFinished = true
            castCoordinator.onAddMediaItemsFinished()
        }
        if (!sonosInFlightFinished) {
            sonosInFlightFinished = true
            sonosCoordinator.onAddMediaItemsFinished()
        }
        // The future is cancelled only inside the innermost callback, after the Cast dispatch and
        // then the Sonos dispatch. When there is no Sonos controller, it is cancelled directly.
        castIntentController.dispatchAddMediaItemsFailure(
            startedForAnyRemoteTarget,
            castIntentToken,
        ) {
            if (isLateinitAssigned { sonosIntentController }) {
                sonosIntentController.dispatchAddMediaItemsFailure(
                    startedForSonosTarget,
                    sonosIntentToken,
                ) {
                    future.cancel(false)
                }
            } else {
                future.cancel(false)
            }
        }
        // Resync runs after dispatch, and the original cancellation is rethrown unchanged.
        resyncLocalControllerAfterAddFailure()
        throw error
    } catch (error: Exception) {
        // Only the exception's class name is logged, not its message.
        DebugLogger.log(
            "PlaybackService",
            "Playback resolution failed (${error.javaClass.simpleName})",
        )
        val startedForAnyRemoteTarget = startedForCast || isCastTargetActive()
        val startedForSonosTarget = startedForSonos || isSonosTargetActive()
        val castIntentToken = castIntentController.onAddMediaItemsFailureBeforeFinish(
            startedForAnyRemoteTarget,
        ) {
            if (!castCoordinator.hasPendingLoad()) {
                castQueueController.setPlannedCastQueue(null)
            }
        }
        val sonosIntentToken = if (isLateinitAssigned { sonosIntentController }) {
            sonosIntentController.onAddMediaItemsFailureBeforeFinish(startedForSonosTarget)
        } else {
            null
        }
        // The error is reported to at most one target, and an active Cast target takes precedence.
        if (isCastTargetActive()) {
            CastManager.reportError(safeUserCastError(error))
        } else if (isSonosTargetActive() || sonosCoordinator.hasStagedSpeaker()) {
            SonosManager.reportError(safeUserSonosError(error))
        }
        if (!castInFlightFinished) {
            castInFlightFinished = true
            castCoordinator.onAddMediaItemsFinished()
        }
        if (!sonosInFlightFinished) {
            sonosInFlightFinished = true
            sonosCoordinator.onAddMediaItemsFinished()
        }
        castIntentController.dispatchAddMediaItemsFailure(
            startedForAnyRemoteTarget,
            castIntentToken,
        ) {
            if (isLateinitAssigned { sonosIntentController }) {
                sonosIntentController.dispatchAddMediaItemsFailure(
                    startedForSonosTarget,
                    sonosIntentToken,
                ) {
                    // The future fails with the original exception once the Cast and Sonos
                    // dispatches have run.
                    future.setException(error)
                }
            } else {
                future.setException(error)
            }
        }
        resyncLocalControllerAfterAddFailure()
    } finally {
        // These calls only happen if a catch block threw before reaching its own finish step.
        if (!castInFlightFinished) {
            castCoordinator.onAddMediaItemsFinished()
        }
        if (!sonosInFlightFinished) {
            sonosCoordinator.onAddMediaItemsFinished()
        }

        // Een uitgestelde Cast-overdracht loopt via `mainHandler`; daar worden de
        // voorwaarden opnieuw gecontroleerd met de huidige Cast-player.
        var deferredCastTransferPosted = false
        // The transfer is considered only with no target active, no other Cast add in flight, and
        // a deferred transfer recorded.
        if (
            !isCastTargetActive() &&
            !isSonosTargetActive() &&
            !castCoordinator.hasInFlightAddMediaItems() &&
            castCoordinator.hasDeferredTransfer()
        ) {
            // The transfer requires an available Cast session and a non-empty local queue.
            val deferredCastPlayer = castPlayer?.takeIf { it.isCastSessionAvailable }
            if (deferredCastPlayer != null && exoPlayer.mediaItemCount > 0) {
                // State can change before the posted block runs, so every condition is checked
                // again. If the session or the queue is gone by then, staging is cleared instead.
                mainHandler.post {
                    if (
                        !isCastTargetActive() &&
                        !isSonosTargetActive() &&
                        !castCoordinator.hasInFlightAddMediaItems() &&
                        castCoordinator.hasDeferredTransfer()
                    ) {
                        val currentDeferredCastPlayer =
                            castPlayer?.takeIf { player -> player.isCastSessionAvailable }
                        if (currentDeferredCastPlayer != null && exoPlayer.mediaItemCount > 0) {
                            transferToCast(currentDeferredCastPlayer)
                        } else {
                            clearCastStagingAndRestoreLocalVolume()
                        }
                    }
                }
                // This flag keeps the Sonos step below from also acting in the same pass.
                deferredCastTransferPosted = true
            }
        }

        // Sonos: met geresolvede items loopt de overdracht via `mainHandler`,
        // anders wordt de disposition direct bepaald.
        if (
            !deferredCastTransferPosted &&
            !isRemoteTargetActive() &&
            !sonosCoordinator.hasInFlightAddMediaItems() &&
            (sonosCoordinator.hasStagedSpeaker() || sonosCoordinator.hasPendingTransfer())
        ) {
            // For example, 3 resolved items with ExoPlayer holding 3 posts a disposition with
            // true, 3, 3, and transfers only if it returns a target. Every other case is resolved
            // immediately with the actual values.
            if (hadResolvedItems && resolvedItemCount > 0 && exoPlayer.mediaItemCount > 0) {
                mainHandler.post {
                    val flexTarget = sonosTargetOrchestrator.resolvePostAddMediaItemsDisposition(
                        true,
                        resolvedItemCount,
                        exoPlayer.mediaItemCount,
                    )
                    if (flexTarget != null) {
                        transferToSonos(flexTarget)
                    }
                }
            } else {
                // The returned target is ignored on this path.
                sonosTargetOrchestrator.resolvePostAddMediaItemsDisposition(
                    hadResolvedItems,
                    resolvedItemCount,
                    exoPlayer.mediaItemCount,
                )
            }
        }

        // Cast-staging-opschoning: zonder beschikbare sessie, of met een lege
        // ExoPlayer terwijl Cast niet actief is.
        if (!castCoordinator.hasInFlightAddMediaItems()) {
            // A local copy allows the smart cast for the null and session checks.
            val cleanupCastPlayer = castPlayer
            if (cleanupCastPlayer != null && cleanupCastPlayer.isCastSessionAvailable) {
                // With a session, staging is cleared only when Cast is inactive and ExoPlayer is
                // empty. Without a session, it is always cleared.
                if (!isCastTargetActive() && exoPlayer.mediaItemCount == 0) {
                    clearCastStagingAndRestoreLocalVolume()
                }
            } else {
                clearCastStagingAndRestoreLocalVolume()
            }
        }

        // Sonos-staging-opschoning, behalve als de stage met geresolvede items nog
        // loopt en Sonos al actief is of ExoPlayer items heeft.
        if (!sonosCoordinator.hasInFlightAddMediaItems()) {
            // For example, a staged speaker with 2 resolved items, an empty ExoPlayer and inactive
            // Sonos gives false. Because the speaker is still staged, the disposition then runs
            // with true, 2, 0.
            val keepSonosStaging = sonosCoordinator.hasStagedSpeaker() &&
                hadResolvedItems &&
                resolvedItemCount != 0 &&
                (isSonosTargetActive() || exoPlayer.mediaItemCount != 0)
            if (!keepSonosStaging) {
                // With neither a staged speaker nor a pending transfer, staging is cleared.
                // Otherwise the disposition is resolved and its result is ignored.
                if (!sonosCoordinator.hasStagedSpeaker() && !sonosCoordinator.hasPendingTransfer()) {
                    clearSonosStagingAndRestoreLocalVolume()
                } else {
                    sonosTargetOrchestrator.resolvePostAddMediaItemsDisposition(
                        hadResolvedItems,
                        resolvedItemCount,
                        exoPlayer.mediaItemCount,
                    )
                }
            }
        }
    }
}

/** True zodra een lateinit-property is toegewezen; eerder lezen gooit een exception. */
private inline fun isLateinitAssigned(read: () -> Any): Boolean =
    try {
        // The value is discarded, because only whether the read throws matters.
        read()
        true
    } catch (e: UninitializedPropertyAccessException) {
        // Only this exception is caught, and any other exception from read propagates.
        false
    }
