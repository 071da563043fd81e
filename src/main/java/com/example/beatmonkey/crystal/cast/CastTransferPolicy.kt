/*
 * Plans how a playback queue moves between the local player and a Cast receiver and back. A caller
 * captures the current queue as a Snapshot and passes it to prepareTransferToCast or
 * prepareSwitchbackToLocal. Each returns a Decision: Ready with a TransferPlan, Cancelled, or
 * Rejected with the target to stay on. The Cast path resolves every queue item to an http(s)
 * stream and is all-or-nothing: one unresolvable item rejects the whole queue. A generation number
 * ties each plan to the request that started it, so shouldCommitTransfer can drop plans that a
 * newer request has overtaken.
 */
package com.example.beatmonkey.crystal.cast

import com.example.beatmonkey.crystal.PlaybackStreamResolver
import com.example.beatmonkey.crystal.data.Song
import java.net.URI

object CastTransferPolicy {
    enum class Target { LOCAL_EXO, CAST_REMOTE }
    enum class SwitchbackBehavior { PAUSE_ON_UNAVAILABLE, PRESERVE_PLAY_WHEN_READY }

    const val DEFAULT_AUDIO_MIME_TYPE: String = "audio/mpeg"

    data class QueueItem(
        val mediaId: String,
        val songId: String? = null,
        val albumId: String? = null,
        val uri: String? = null,
        val mimeType: String? = null,
        val title: String? = null,
        val artist: String? = null,
        val albumTitle: String? = null,
        val artworkUri: String? = null,
    )

    /**
     * A negative positionMs means the position is unknown; prepareSwitchbackToLocal relies on that
     * to look up a position elsewhere.
     */
    data class Snapshot(
        val items: List<QueueItem>,
        val currentIndex: Int,
        val positionMs: Long,
        val playWhenReady: Boolean,
    )

    /**
     * Neither prepare function sets pauseSourceBeforeLoad or skippedOfflineIndices, so their plans
     * always carry true and an empty list.
     */
    data class TransferPlan(
        val target: Target,
        val items: List<QueueItem>,
        val startIndex: Int,
        val positionMs: Long,
        val playWhenReady: Boolean,
        val pauseSourceBeforeLoad: Boolean = true,
        val skippedOfflineIndices: List<Int> = emptyList(),
        val generation: Long = 0L,
    )

    /**
     * Cancelled means the generation went stale or the Cast session stopped being ready. Every
     * Rejected built here keeps LOCAL_EXO active.
     */
    sealed class Decision {
        data class Ready(val plan: TransferPlan) : Decision()
        data class Cancelled(val generation: Long) : Decision()
        data class Rejected(
            val reason: String,
            val keepActiveTarget: Target,
        ) : Decision()
    }

    fun isLocalOnlyUri(uri: String?): Boolean {
        val value = uri?.trim().orEmpty()
        if (value.isEmpty()) return false
        return value.startsWith("file:", ignoreCase = true) ||
            value.startsWith("content:", ignoreCase = true) ||
            value.startsWith("/")
    }

    /**
     * Needs an http or https scheme plus a non-blank host. "http:song.mp3" parses as an opaque URI
     * with a null host, so it gives false. Malformed input makes the URI constructor throw, which
     * also yields false.
     */
    private fun isHttpUrl(uri: String?): Boolean {
        val candidate = uri?.trim().orEmpty()
        if (candidate.isEmpty() || isLocalOnlyUri(candidate)) return false
        return try {
            val parsed = URI(candidate)
            (parsed.scheme.equals("http", ignoreCase = true) ||
                parsed.scheme.equals("https", ignoreCase = true)) &&
                !parsed.host.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The item's own artwork wins if it is a usable http(s) URL; otherwise the fallback is checked
     * the same way. Returns null if neither passes, and the returned value is trimmed.
     */
    fun sanitizeCastArtworkUri(artworkUri: String?, fallbackCoverUrl: String?): String? {
        if (isHttpUrl(artworkUri)) return artworkUri!!.trim()
        return fallbackCoverUrl.takeIf { isHttpUrl(it) }?.trim()
    }

    fun hasLocalOnlyCastItem(items: List<QueueItem>): Boolean {
        // True when any item's uri is null, blank, local or not an http(s) URL with a host. An
        // empty list gives false.
        return items.any { isLocalOnlyUri(it.uri) || !isHttpUrl(it.uri) }
    }

    /**
     * A stale generation always blocks the commit. A local target commits whatever the session
     * state, while a Cast target also needs a ready session.
     */
    fun shouldCommitTransfer(
        expectedGeneration: Long,
        currentGeneration: Long,
        target: Target,
        isCastSessionReady: Boolean,
    ): Boolean {
        if (expectedGeneration != currentGeneration) return false
        if (target != Target.CAST_REMOTE) return true
        return isCastSessionReady
    }

    /**
     * The generation and session are checked again after each suspending resolution, because
     * either can change while it runs. Cancellation is always checked before any rejection, so a
     * superseded request never reports a failure.
     */
    suspend fun prepareTransferToCast(
        snapshot: Snapshot,
        serverUrl: String,
        generation: Long,
        isGenerationActive: (Long) -> Boolean,
        isCastSessionReady: () -> Boolean,
        getSong: suspend (String) -> Result<Song>,
        getAlbumSongs: suspend (String) -> Result<List<Song>>,
        authenticatedStream: (String) -> String,
        coverArtUrl: (String) -> String,
    ): Decision {
        if (!isGenerationActive(generation) || !isCastSessionReady()) return Decision.Cancelled(generation)
        if (snapshot.items.isEmpty()) {
            return Decision.Rejected("Geen afspeelbaar item om te casten", Target.LOCAL_EXO)
        }
        // Clamps the index into range: with 3 items, -1 becomes 0 and 7 becomes 2.
        val startIndex = snapshot.currentIndex.coerceIn(0, snapshot.items.lastIndex)
        val resolved = ArrayList<QueueItem>()

        try {
            for (item in snapshot.items) {
                if (!isGenerationActive(generation) || !isCastSessionReady()) return Decision.Cancelled(generation)
                // The item's own URI is kept here without going through the resolver. Its artwork
                // gets no cover-art fallback, only its own URL if it is http(s).
                if (PlaybackStreamResolver.isExternalHttpStream(item.uri, serverUrl)) {
                    resolved += item.copy(
                        uri = item.uri!!.trim(),
                        mimeType = item.mimeType?.takeIf { it.isNotBlank() } ?: DEFAULT_AUDIO_MIME_TYPE,
                        artworkUri = sanitizeCastArtworkUri(item.artworkUri, null),
                    )
                    continue
                }
                // First usable server-side id: song, then media, then album
                val identifier = item.songId?.takeIf { it.isNotBlank() && !isLocalOnlyUri(it) }
                    ?: item.mediaId.takeIf { it.isNotBlank() && !isLocalOnlyUri(it) }
                    ?: item.albumId?.takeIf { it.isNotBlank() && !isLocalOnlyUri(it) }.orEmpty()
                // Throws ResolutionException, which is caught below, so the loop ends on the first
                // item that cannot be resolved.
                val resolvedSong = PlaybackStreamResolver.resolveSong(
                    identifier,
                    getSong,
                    getAlbumSongs,
                    authenticatedStream,
                )
                if (!isGenerationActive(generation) || !isCastSessionReady()) return Decision.Cancelled(generation)
                // One item without a usable http(s) stream rejects the entire queue instead of
                // skipping that item.
                if (!isHttpUrl(resolvedSong.streamUrl)) {
                    return Decision.Rejected(
                        "Geen geldige remote stream-URL beschikbaar voor de volledige wachtrij",
                        Target.LOCAL_EXO,
                    )
                }
                // The cover key is chosen in order: the song's coverArt, then its albumId, then
                // its id.
                val fallbackCover = coverArtUrl(
                    resolvedSong.song.coverArt?.takeIf { it.isNotBlank() }
                        ?: resolvedSong.song.albumId?.takeIf { it.isNotBlank() }
                        ?: resolvedSong.song.id,
                )
                // Non-blank metadata already on the item wins over the resolved song's. For
                // albumId the order is reversed: the resolved song's album comes first.
                resolved += QueueItem(
                    mediaId = item.mediaId,
                    songId = resolvedSong.song.id,
                    albumId = resolvedSong.song.albumId?.takeIf { it.isNotBlank() }
                        ?: item.albumId?.takeIf { it.isNotBlank() } ?: item.mediaId,
                    uri = resolvedSong.streamUrl.trim(),
                    mimeType = item.mimeType?.takeIf { it.isNotBlank() } ?: DEFAULT_AUDIO_MIME_TYPE,
                    title = item.title?.takeIf { it.isNotBlank() } ?: resolvedSong.song.title?.takeIf { it.isNotBlank() },
                    artist = item.artist?.takeIf { it.isNotBlank() } ?: resolvedSong.song.artist?.takeIf { it.isNotBlank() },
                    albumTitle = item.albumTitle?.takeIf { it.isNotBlank() } ?: resolvedSong.song.album?.takeIf { it.isNotBlank() },
                    artworkUri = sanitizeCastArtworkUri(item.artworkUri, fallbackCover),
                )
            }
        } catch (e: PlaybackStreamResolver.ResolutionException) {
            if (!isGenerationActive(generation) || !isCastSessionReady()) return Decision.Cancelled(generation)
            return Decision.Rejected(
                e.message?.takeIf { it.isNotBlank() }
                    ?: "Alleen offline beschikbaar; casten vereist een netwerkstream voor de volledige wachtrij",
                Target.LOCAL_EXO
            )
        }

        if (!isGenerationActive(generation) || !isCastSessionReady()) return Decision.Cancelled(generation)
        if (resolved.isEmpty() || hasLocalOnlyCastItem(resolved)) {
            return Decision.Rejected(
                "Volledige wachtrij kan niet naar Cast-apparaat worden overgedragen",
                Target.LOCAL_EXO,
            )
        }

        return Decision.Ready(
            TransferPlan(
                target = Target.CAST_REMOTE,
                items = resolved,
                startIndex = startIndex.coerceIn(0, resolved.lastIndex),
                positionMs = snapshot.positionMs.coerceAtLeast(0L),
                playWhenReady = snapshot.playWhenReady,
                generation = generation,
            )
        )
    }

    /**
     * Never returns Cancelled. It rejects only when both snapshot and lastKnown have no items.
     */
    fun prepareSwitchbackToLocal(
        snapshot: Snapshot,
        lastKnown: Snapshot?,
        behavior: SwitchbackBehavior,
        generation: Long,
        resolveLocalUri: (QueueItem) -> String? = { it.uri },
    ): Decision {
        // An empty current snapshot falls back to lastKnown, but only if lastKnown has items.
        val candidate = if (snapshot.items.isEmpty() && lastKnown?.items?.isNotEmpty() == true) {
            lastKnown
        } else {
            snapshot
        }
        if (candidate.items.isEmpty()) return Decision.Rejected("Geen actieve wachtrij om lokaal te hervatten", Target.LOCAL_EXO)
        val startIndex = candidate.currentIndex.coerceIn(0, candidate.items.lastIndex)
        val explicitPosition = candidate.positionMs
        // Without a known position, reuse the last known one only if the same track is current
        val knownPosition = when {
            explicitPosition >= 0L -> explicitPosition
            // Example: the snapshot has current track "a" at position -1, and lastKnown's current
            // track is "a" at 42000. The result is 42000; if lastKnown's current track differed,
            // it would be 0. When the snapshot is empty, candidate is lastKnown, and a negative
            // lastKnown position lands in the else branch as 0.
            snapshot.items.isNotEmpty() && lastKnown != null && lastKnown.items.isNotEmpty() -> {
                val oldCurrentMediaId = snapshot.items.getOrNull(snapshot.currentIndex.coerceIn(0, snapshot.items.lastIndex))?.mediaId
                val newCurrentMediaId = lastKnown.items[
                    lastKnown.currentIndex.coerceIn(0, lastKnown.items.lastIndex)
                ].mediaId
                if (!oldCurrentMediaId.isNullOrBlank() &&
                    oldCurrentMediaId == newCurrentMediaId &&
                    lastKnown.positionMs >= 0L
                ) {
                    lastKnown.positionMs
                } else {
                    0L
                }
            }
            else -> 0L
        }

        // A null or blank result from resolveLocalUri falls back to the item's existing uri, which
        // may itself be null.
        val localItems = candidate.items.map { item ->
            val localUri = resolveLocalUri(item)
                ?.takeIf { it.isNotBlank() }
                ?: item.uri
            val mimeType = item.mimeType?.takeIf { it.isNotBlank() } ?: DEFAULT_AUDIO_MIME_TYPE
            item.copy(
                uri = localUri,
                mimeType = mimeType,
            )
        }

        // PAUSE_ON_UNAVAILABLE always resumes paused, whatever the snapshot's playWhenReady was.
        val playWhenReady = when (behavior) {
            SwitchbackBehavior.PAUSE_ON_UNAVAILABLE -> false
            SwitchbackBehavior.PRESERVE_PLAY_WHEN_READY -> candidate.playWhenReady
        }

        return Decision.Ready(
            TransferPlan(
                target = Target.LOCAL_EXO,
                items = localItems,
                startIndex = startIndex,
                positionMs = knownPosition.coerceAtLeast(0L),
                playWhenReady = playWhenReady,
                generation = generation,
            )
        )
    }
}
