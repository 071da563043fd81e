/*
 * Keeps the local ExoPlayer's current item showing per-track title, artist and album from an
 * active tracklist, and can rebuild that item after an add failure. Both editing paths back off
 * while a remote target is active or a Cast or Sonos transfer is pending, and they act only when
 * the active player is the local ExoPlayer. Cached base metadata, the tracklist with the ids it
 * belongs to, and the last applied key are held in fields shared between calls. Each path changes
 * metadata by replacing the current item at its index, setting a flag only for the length of that
 * call.
 */
package com.example.beatmonkey.crystal

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import java.util.concurrent.atomic.AtomicLong

class PlaybackService : MediaLibraryService() {

    internal lateinit var exoPlayer: ExoPlayer

    private lateinit var activePlayer: Player

    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Counter whose next value is passed as the nonce for each resync item, so each resync gets a
     * distinct value.
     */
    private val controllerResyncSeq = AtomicLong(0L)
    internal val castCoordinator = CastTransferCoordinator()
    internal val sonosCoordinator = SonosTransferCoordinator()
    @Volatile private var isResyncingControllerAfterAddFailure = false

    @Volatile internal var activeTracklist: TracklistResponse? = null
    @Volatile internal var activeTracklistMediaId: String? = null
    @Volatile internal var activeTracklistSongId: String? = null

    /**
     * True only while syncPerTrackMediaMetadata is replacing the item, and reset in finally even
     * if the replace throws.
     */
    private var isUpdatingPerTrackMetadata = false
    /**
     * Holds "mediaId|title|artist|album" from the last write, or from an item that already
     * matched, so repeat calls for the same track stop early.
     */
    internal var lastAppliedMetadataKey: String? = null
    @Volatile internal var activeMediaId: String? = null
    @Volatile internal var activeSongId: String? = null
    @Volatile private var activeAlbumSongCount: Int? = null
    @Volatile private var activeBaseMetadata: BaseSetMetadata? = null

    internal fun syncPerTrackMediaMetadata() {
        if (isRemoteTargetActive() || castCoordinator.hasPendingLoad() || sonosCoordinator.hasPendingTransfer()) return
        if (!::activePlayer.isInitialized) return

        val player = activePlayer
        if (player !== exoPlayer) return
        if (!::exoPlayer.isInitialized) return

        val item = exoPlayer.currentMediaItem ?: return
        if (item.localConfiguration == null) return
        val index = exoPlayer.currentMediaItemIndex
        if (index < 0 || index >= exoPlayer.mediaItemCount) return

        val mediaId = item.mediaId
        val extras = item.mediaMetadata.extras
        // Missing extras fall back to mediaId, so an item with no extras uses one string as its
        // media, album and song id.
        val albumId = extras?.getString("albumId") ?: mediaId
        val songId = extras?.getString("songId") ?: mediaId
        // A missing count becomes -1 and a count of 0 or less is dropped, so in both cases the
        // cached activeAlbumSongCount is used instead.
        val albumSongCount = extras
            ?.getInt("albumSongCount", -1)
            ?.takeIf { it > 0 }
            ?: activeAlbumSongCount

        // Reuse the captured base metadata only while the same item and song are playing.
        val cachedBase = activeBaseMetadata
        // Recaptures the base when nothing is cached, the mediaId changed, or a known song id
        // differs. A null activeSongId with the same mediaId keeps the cache, and only a recapture
        // updates the cached album song count.
        val currentBase = if (cachedBase == null || activeMediaId != mediaId || (activeSongId != null && activeSongId != songId)) {
            val captured = extractBaseSetMetadata(item)
            activeMediaId = mediaId
            activeSongId = songId
            activeAlbumSongCount = albumSongCount
            activeBaseMetadata = captured
            captured
        } else {
            cachedBase
        }

        // Returns early when there is no tracklist or shouldKeepPlaybackServiceTracklist rejects
        // it for the current ids.
        val tracklist = activeTracklist?.takeIf {
            shouldKeepPlaybackServiceTracklist(
                currentTracklistMediaId = activeTracklistMediaId,
                currentTracklistSongId = activeTracklistSongId,
                currentLocalMediaId = mediaId,
                currentLocalSongId = songId,
                currentLocalAlbumId = albumId,
                currentLocalAlbumSongCount = albumSongCount
            )
        } ?: return
        // Negative player positions are clamped to 0 before the tracklist is searched.
        val resolved = resolvePerTrackMediaMetadata(
            base = currentBase,
            tracklist = tracklist,
            currentPositionMs = exoPlayer.currentPosition.coerceAtLeast(0L)
        )

        // If no per-track entry resolves, the item keeps its current metadata.
        if (!resolved.isPerTrack) return

        // For example, media "m1" resolving to "Intro" by "A" on "B" gives the key "m1|Intro|A|B".
        val key = "$mediaId|${resolved.title}|${resolved.artist}|${resolved.albumTitle}"
        if (key == lastAppliedMetadataKey) return

        val currentMetadata = item.mediaMetadata
        // When the item already shows the resolved values and carries the per-track flag, only the
        // key is recorded and nothing is replaced.
        if (
            currentMetadata.title?.toString() == resolved.title &&
            currentMetadata.artist?.toString() == resolved.artist &&
            currentMetadata.displayTitle?.toString() == resolved.title &&
            currentMetadata.subtitle?.toString() == resolved.artist &&
            currentMetadata.extras?.getBoolean("wl_is_per_track_metadata", false) == true
        ) {
            lastAppliedMetadataKey = key
            return
        }

        // Copies the existing extras so their other keys survive, and stores the base values
        // beside the rewritten fields.
        val updatedExtras = Bundle(currentMetadata.extras ?: Bundle.EMPTY).apply {
            putString("wl_base_title", currentBase.title)
            putString("wl_base_artist", currentBase.artist)
            putString("wl_base_album", currentBase.albumTitle)
            putBoolean("wl_is_per_track_metadata", true)
        }

        val updatedMetadata = currentMetadata.buildUpon()
            .setTitle(resolved.title)
            .setDisplayTitle(resolved.title)
            .setArtist(resolved.artist)
            .setSubtitle(resolved.artist)
            .setAlbumTitle(resolved.albumTitle)
            .setExtras(updatedExtras)
            .build()

        val updatedItem = item.buildUpon()
            .setMediaMetadata(updatedMetadata)
            .build()

        lastAppliedMetadataKey = key
        isUpdatingPerTrackMetadata = true
        try {
            exoPlayer.replaceMediaItem(index, updatedItem)
        } finally {
            isUpdatingPerTrackMetadata = false
        }
    }

    /**
     * Posted to the main looper, so every check runs again when the task runs, not when it is
     * scheduled.
     */
    internal fun resyncLocalControllerAfterAddFailure() {
        mainHandler.post {
            if (isRemoteTargetActive() || castCoordinator.hasPendingLoad() || sonosCoordinator.hasPendingTransfer()) return@post
            if (!::activePlayer.isInitialized) return@post
            val player = activePlayer
            if (player !== exoPlayer) return@post
            if (!::exoPlayer.isInitialized) return@post

            val item = exoPlayer.currentMediaItem ?: return@post
            val index = exoPlayer.currentMediaItemIndex
            if (index < 0 || index >= exoPlayer.mediaItemCount) return@post

            isResyncingControllerAfterAddFailure = true
            try {
                // Swaps the current item for a rebuilt copy with a fresh nonce, and the flag is
                // cleared whether or not this throws.
                exoPlayer.replaceMediaItem(
                    index,
                    buildControllerResyncMediaItem(
                        item = item,
                        resyncNonce = controllerResyncSeq.incrementAndGet()
                    )
                )
            } catch (e: Exception) {
                // The resync is best-effort; failures are ignored.
            } finally {
                isResyncingControllerAfterAddFailure = false
            }
        }
    }

    /**
     * Passes the existing URI and a 300-size cover-art URL for fallbackMediaId to the Cast policy,
     * then parses its result. Returns null when the policy returns null.
     */
    private fun getValidArtworkUri(existingArtworkUri: Uri?, fallbackMediaId: String): Uri? {
        val existing = CastTransferPolicy.sanitizeCastArtworkUri(
            artworkUri = existingArtworkUri?.toString(),
            fallbackArtworkUrl = NavidromeClient.getCoverArtUrl(fallbackMediaId, 300)
        )
        if (existing != null) return Uri.parse(existing)
        return null
    }

}
