/*
 * Turns a Cast-style playback snapshot into a queue a Sonos speaker can play, and turns a Sonos
 * disconnect result back into a plan for local playback. prepareTransferToSonos walks the snapshot
 * items and resolves each one to a validated public stream URL plus metadata. It returns Cancelled
 * whenever the caller's generation check fails, so a superseded transfer never yields Ready or
 * Rejected from that point on. mergeCastSnapshotWithFallback chooses the snapshot to hand over,
 * borrowing the last known position when the remote one reports none. prepareSwitchbackToLocal
 * builds the reverse plan: it maps items to local URIs and decides whether to resume. No state is
 * kept between calls; everything arrives through parameters and lambdas.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.PlaybackStreamResolver
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.Song

object SonosTransferPolicy {

    /**
     * Result of a transfer attempt: Ready carries the resolved queue, Cancelled the generation
     * that went stale, and Rejected a user-facing message.
     */
    sealed class TransferPreparation {
        data class Ready(
            val resolvedItems: List<ResolvedQueueItem>,
            val startIndex: Int,
            val positionMs: Long,
            val playWhenReady: Boolean
        ) : TransferPreparation()

        data class Cancelled(val generation: Long) : TransferPreparation()

        data class Rejected(val reason: String) : TransferPreparation()
    }

    /**
     * Both halves are built from the same resolved values, so the queue item and the Sonos item
     * always agree on URL and metadata.
     */
    data class ResolvedQueueItem(
        val queueItem: CastTransferPolicy.QueueItem,
        val sonosItem: SonosMediaItem
    )

    /**
     * errorMessage is non-null only when the speaker did not confirm it had stopped or paused.
     */
    data class LocalSwitchbackPlan(
        val items: List<CastTransferPolicy.QueueItem>,
        val startIndex: Int,
        val positionMs: Long,
        val playWhenReady: Boolean,
        val errorMessage: String?
    )

    /**
     * The generation is checked on entry, before each item, after the suspending resolution and
     * once more at the end. A single failing item rejects the whole transfer; no item is skipped.
     */
    suspend fun prepareTransferToSonos(
        snapshot: CastTransferPolicy.Snapshot,
        serverUrl: String,
        generation: Long,
        isGenerationActive: (Long) -> Boolean,
        getSong: suspend (String) -> Result<Song>,
        getAlbumSongs: suspend (String) -> Result<List<Song>>,
        authenticatedStream: (String) -> String,
        coverArtUrl: (String) -> String
    ): TransferPreparation {
        if (!isGenerationActive(generation)) return TransferPreparation.Cancelled(generation)
        if (snapshot.items.isEmpty()) {
            return TransferPreparation.Rejected("Geen afspeelbaar item om naar Sonos te sturen")
        }

        val resolvedItems = mutableListOf<ResolvedQueueItem>()
        for (item in snapshot.items) {
            if (!isGenerationActive(generation)) return TransferPreparation.Cancelled(generation)

            val resolvedQueueItem: CastTransferPolicy.QueueItem
            val sonosItem: SonosMediaItem
            val streamUrl: String
            // An external stream is not looked up on the server. Its own URL must pass public-URL
            // validation, and missing fields fall back to mediaId or fixed defaults.
            if (PlaybackStreamResolver.isExternalHttpStream(item.uri, serverUrl)) {
                streamUrl = try {
                    SonosEndpointPolicy.validatePublicStreamUrl(item.uri)
                } catch (error: SonosEndpointPolicy.PolicyViolationException) {
                    return TransferPreparation.Rejected(
                        error.message ?: "Sonos vereist een publieke HTTPS stream-URL"
                    )
                }
                // The fallback is null, so no server cover art replaces missing artwork for an
                // external stream.
                val artworkUri = CastTransferPolicy.sanitizeCastArtworkUri(item.artworkUri, null)
                // Blank ids fall back to mediaId. For example, songId "" with mediaId "live-1"
                // gives songId and albumId "live-1".
                resolvedQueueItem = item.copy(
                    songId = item.songId?.takeUnless(String::isBlank) ?: item.mediaId,
                    albumId = item.albumId?.takeUnless(String::isBlank) ?: item.mediaId,
                    uri = streamUrl,
                    mimeType = item.mimeType?.takeUnless(String::isBlank) ?: "audio/mpeg",
                    title = item.title?.takeUnless(String::isBlank) ?: "Liveset",
                    artworkUri = artworkUri
                )
                sonosItem = SonosMediaItem(
                    mediaId = resolvedQueueItem.mediaId,
                    songId = resolvedQueueItem.songId.orEmpty(),
                    albumId = resolvedQueueItem.albumId.orEmpty(),
                    streamUrl = resolvedQueueItem.uri.orEmpty(),
                    mimeType = resolvedQueueItem.mimeType.orEmpty(),
                    title = resolvedQueueItem.title.orEmpty(),
                    artist = resolvedQueueItem.artist,
                    albumTitle = resolvedQueueItem.albumTitle,
                    artworkUri = resolvedQueueItem.artworkUri
                )
            } else {
                // The first candidate that is neither blank nor local-only wins, in the order
                // songId, mediaId, albumId. If none qualifies, an empty id is passed to the
                // resolver.
                val songId = item.songId
                    ?.takeUnless { it.isBlank() || CastTransferPolicy.isLocalOnlyUri(it) }
                    ?: item.mediaId.takeUnless { it.isBlank() || CastTransferPolicy.isLocalOnlyUri(it) }
                    ?: item.albumId?.takeUnless { it.isBlank() || CastTransferPolicy.isLocalOnlyUri(it) }
                    .orEmpty()

                val resolved = try {
                    PlaybackStreamResolver.resolveSong(
                        mediaId = songId,
                        getSong = getSong,
                        getAlbumSongs = getAlbumSongs,
                        authenticatedStream = authenticatedStream
                    )
                } catch (error: PlaybackStreamResolver.ResolutionException) {
                    // The generation is checked before rejecting, so a stale transfer reports
                    // Cancelled instead of surfacing an error.
                    if (!isGenerationActive(generation)) return TransferPreparation.Cancelled(generation)
                    return TransferPreparation.Rejected(
                        error.message?.takeUnless(String::isBlank)
                            ?: "Track kan niet op Sonos-speaker worden afgespeeld"
                    )
                }

                // resolveSong suspends, so a newer transfer may have started while it ran.
                if (!isGenerationActive(generation)) return TransferPreparation.Cancelled(generation)
                // The authenticated server URL must also pass validation before Sonos receives it.
                streamUrl = try {
                    SonosEndpointPolicy.validatePublicStreamUrl(resolved.streamUrl)
                } catch (error: SonosEndpointPolicy.PolicyViolationException) {
                    return TransferPreparation.Rejected(
                        error.message ?: "Geen geldige publieke HTTPS stream-URL voor Sonos"
                    )
                }

                val song = resolved.song
                // The album id is taken from the song, then from the item, and finally from
                // mediaId.
                val albumId = song.albumId?.takeUnless { it.isBlank() }
                    ?: item.albumId?.takeUnless { it.isBlank() }
                    ?: item.mediaId
                // The item's artwork is kept if the sanitizer accepts it. Otherwise cover art is
                // built from song.coverArt, then song.albumId, then song.id, skipping blank
                // values.
                val artworkUri = CastTransferPolicy.sanitizeCastArtworkUri(
                    artworkUri = item.artworkUri,
                    fallbackCoverUrl = coverArtUrl(
                        song.coverArt?.takeUnless { it.isBlank() }
                            ?: song.albumId?.takeUnless { it.isBlank() }
                            ?: song.id
                    )
                )
                // Snapshot metadata wins over server metadata. The title ends at "Liveset", while
                // artist and album title may stay null.
                resolvedQueueItem = CastTransferPolicy.QueueItem(
                    mediaId = item.mediaId,
                    songId = song.id,
                    albumId = albumId,
                    uri = streamUrl,
                    mimeType = item.mimeType?.takeUnless { it.isBlank() } ?: "audio/mpeg",
                    title = item.title?.takeUnless { it.isBlank() } ?: song.title?.takeUnless { it.isBlank() } ?: "Liveset",
                    artist = item.artist?.takeUnless { it.isBlank() } ?: song.artist?.takeUnless { it.isBlank() },
                    albumTitle = item.albumTitle?.takeUnless { it.isBlank() } ?: song.album?.takeUnless { it.isBlank() },
                    artworkUri = artworkUri
                )
                // Song duration is in seconds; only a positive one is passed on, as milliseconds.
                val durationMs = song.duration?.takeIf { it > 0 }?.let { it * 1000L }
                // Only this branch passes a duration; for example, a 215-second song gives 215000.
                // The external-stream branch omits it.
                sonosItem = SonosMediaItem(
                    mediaId = resolvedQueueItem.mediaId,
                    songId = resolvedQueueItem.songId.orEmpty(),
                    albumId = resolvedQueueItem.albumId.orEmpty(),
                    streamUrl = resolvedQueueItem.uri.orEmpty(),
                    mimeType = resolvedQueueItem.mimeType.orEmpty(),
                    title = resolvedQueueItem.title.orEmpty(),
                    artist = resolvedQueueItem.artist,
                    albumTitle = resolvedQueueItem.albumTitle,
                    artworkUri = resolvedQueueItem.artworkUri,
                    durationMs = durationMs
                )
            }

            resolvedItems += ResolvedQueueItem(
                queueItem = resolvedQueueItem,
                sonosItem = sonosItem
            )
        }

        /**
         * A last generation check, so a transfer that was superseded during the final item never
         * returns Ready.
         */
        if (!isGenerationActive(generation)) return TransferPreparation.Cancelled(generation)
        if (resolvedItems.isEmpty()) {
            return TransferPreparation.Rejected("Wachtrij is leeg voor Sonos-overdracht")
        }

        /**
         * Clamping example with 3 items: currentIndex 5 becomes 2 and -1 becomes 0. A negative
         * position becomes 0.
         */
        return TransferPreparation.Ready(
            resolvedItems = resolvedItems,
            startIndex = snapshot.currentIndex.coerceIn(0, resolvedItems.lastIndex),
            positionMs = snapshot.positionMs.coerceAtLeast(0L),
            playWhenReady = snapshot.playWhenReady
        )
    }

    /**
     * Falls back to lastActiveSnapshot when the remote snapshot is null or has no items. That
     * fallback may itself be null.
     */
    fun mergeCastSnapshotWithFallback(
        remoteSnapshot: CastTransferPolicy.Snapshot?,
        lastActiveSnapshot: CastTransferPolicy.Snapshot?
    ): CastTransferPolicy.Snapshot? {
        if (remoteSnapshot == null || remoteSnapshot.items.isEmpty()) return lastActiveSnapshot
        // A remote snapshot that already has a position is used as is.
        if (remoteSnapshot.positionMs > 0L) return remoteSnapshot
        if (
            lastActiveSnapshot == null ||
            lastActiveSnapshot.items.isEmpty() ||
            lastActiveSnapshot.positionMs <= 0L
        ) {
            return remoteSnapshot
        }

        val remoteIndex = remoteSnapshot.currentIndex.coerceIn(0, remoteSnapshot.items.lastIndex)
        val fallbackIndex = lastActiveSnapshot.currentIndex.coerceIn(0, lastActiveSnapshot.items.lastIndex)
        val remoteCurrent = remoteSnapshot.items[remoteIndex]
        val fallbackCurrent = lastActiveSnapshot.items[fallbackIndex]
        // The track counts as the same only at the same index and with an equal mediaId or an
        // equal non-blank songId. Example: remote index 1 at 0 ms and last active index 1 at 42000
        // ms with the same mediaId give the remote snapshot at 42000 ms.
        val sameCurrent = remoteIndex == fallbackIndex &&
            (remoteCurrent.mediaId == fallbackCurrent.mediaId ||
                (!remoteCurrent.songId.isNullOrBlank() && remoteCurrent.songId == fallbackCurrent.songId))
        // A different current track keeps position 0, because the saved position belongs to
        // another track.
        if (!sameCurrent) return remoteSnapshot

        return remoteSnapshot.copy(positionMs = lastActiveSnapshot.positionMs)
    }

    /**
     * Items from the Sonos handoff are preferred, then the last known snapshot. The plan is null
     * only when both are empty or absent.
     */
    fun prepareSwitchbackToLocal(
        disconnectResult: SonosPlaybackEngine.SonosDisconnectResult,
        lastKnownSnapshot: CastTransferPolicy.Snapshot?,
        behavior: CastTransferPolicy.SwitchbackBehavior,
        resolveLocalUri: (CastTransferPolicy.QueueItem) -> String?
    ): LocalSwitchbackPlan? {
        val handoffSnapshot = disconnectResult.snapshot
        val items = if (handoffSnapshot.items.isNotEmpty()) {
            handoffSnapshot.items.map {
                CastTransferPolicy.QueueItem(
                    mediaId = it.mediaId,
                    songId = it.songId,
                    albumId = it.albumId,
                    uri = it.streamUrl,
                    mimeType = it.mimeType,
                    title = it.title,
                    artist = it.artist,
                    albumTitle = it.albumTitle,
                    artworkUri = it.artworkUri
                )
            }
        } else {
            lastKnownSnapshot?.items?.takeIf { it.isNotEmpty() }
        } ?: return null

        val startIndex = when {
            // The else branch is reached only when items came from lastKnownSnapshot, so
            // lastKnownSnapshot is non-null there.
            handoffSnapshot.items.isNotEmpty() -> handoffSnapshot.currentIndex.coerceIn(0, items.lastIndex)
            else -> lastKnownSnapshot!!.currentIndex.coerceIn(0, items.lastIndex)
        }

        // A positive handoff position is used first. Next comes the last known position, if the
        // item at startIndex has the same non-blank mediaId as the last known current item.
        // Otherwise the handoff position is used, floored at 0. Example: handoff at 0 ms, both
        // current mediaIds "a", last known at 30000 ms → 30000 ms.
        val positionMs = when {
            handoffSnapshot.items.isNotEmpty() && handoffSnapshot.positionMs > 0L -> handoffSnapshot.positionMs
            lastKnownSnapshot != null &&
                !items.getOrNull(startIndex)?.mediaId.isNullOrBlank() &&
                items.getOrNull(startIndex)?.mediaId == lastKnownSnapshot.items
                    .getOrNull(
                        lastKnownSnapshot.currentIndex.coerceIn(0, lastKnownSnapshot.items.lastIndex.coerceAtLeast(0))
                    )
                    ?.mediaId &&
                lastKnownSnapshot.positionMs > 0L -> lastKnownSnapshot.positionMs
            else -> handoffSnapshot.positionMs.coerceAtLeast(0L)
        }

        // A null or blank local URI keeps the Sonos stream URL. A blank or null mimeType becomes
        // "audio/mpeg".
        val safeItems = items.map { item ->
            val safeUri = resolveLocalUri(item)
                ?.takeUnless(String::isBlank)
                ?: item.uri
            item.copy(uri = safeUri, mimeType = item.mimeType?.takeUnless(String::isBlank) ?: "audio/mpeg")
        }

        // Playback resumes only when the behavior preserves playWhenReady, the remote confirmed it
        // stopped or paused, and playback was intended or confirmed playing. Otherwise the local
        // side stays paused.
        val shouldResume = behavior == CastTransferPolicy.SwitchbackBehavior.PRESERVE_PLAY_WHEN_READY &&
            disconnectResult.remoteConfirmedStoppedOrPaused &&
            (handoffSnapshot.playWhenReadyIntent || handoffSnapshot.confirmedIsPlaying)

        // When the remote stop is unconfirmed, the engine's user message is prefixed to the pause
        // notice. Without that message, a generic unreachable-speaker notice is used.
        val errorMessage = if (!disconnectResult.remoteConfirmedStoppedOrPaused) {
            disconnectResult.error?.userMessage?.takeUnless(String::isBlank)?.let {
                "$it — lokaal afspelen gepauzeerd om dubbele audio te voorkomen"
            } ?: "Sonos speaker onbereikbaar; lokaal afspelen gepauzeerd om dubbele audio te voorkomen"
        } else {
            null
        }

        // Every positionMs branch is at least 0 once it gets here; the floor keeps that rule in
        // one place.
        return LocalSwitchbackPlan(
            items = safeItems,
            startIndex = startIndex,
            positionMs = positionMs.coerceAtLeast(0L),
            playWhenReady = shouldResume,
            errorMessage = errorMessage
        )
    }
}
