/*
 * Tracks which player currently drives output (local, Cast or Sonos) and converts between Media3
 * MediaItems and CastTransferPolicy queue items, so a queue can move from one player to another.
 * captureSnapshot reads the queue, current index, position and playWhenReady from any Player.
 * updateLastActiveSnapshotFrom runs that snapshot through position rules before it is kept in
 * lastActiveSnapshot for later restore. queueItemToMediaItem and mediaItemToQueueItem convert in
 * opposite directions, and only local items carry the stream URL extra, request metadata and cache
 * key. The Sonos adapter is built on first use, and its activity check combines service lifetime,
 * activePlayer identity and the operation gate.
 */
package com.example.beatmonkey.crystal

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.media3.cast.CastPlayer
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastPlaybackAdapter
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackAdapter
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosRemotePlayIntentController
import com.example.beatmonkey.crystal.util.Sanitizer
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * activePlayer is lateinit, so code that may run before it is assigned must check isInitialized
 * first, as isSonosTargetActive does.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {

    companion object {
        /** Shared audio processor that feeds the visualizer. */
        val audioProcessor: ProjectMAudioProcessor = ProjectMAudioProcessor()
    }

    // Service-wide coroutine scope on the main dispatcher.
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Volatile so a reader on another thread sees the destroyed flag; the Sonos adapter's
     * isSonosTargetActive lambda reads it.
     */
    @Volatile
    private var isServiceDestroyed = false

    // The player currently driving output (local or remote)
    private lateinit var activePlayer: Player

    /**
     * Both Cast references are compared by identity with the player passed to
     * updateLastActiveSnapshotFrom to recognise a Cast-backed player.
     */
    private var castPlaybackAdapter: CastPlaybackAdapter? = null
    internal var castPlayer: CastPlayer? = null

    // Snapshot of queue and position for when we need to restore
    private var lastActiveSnapshot: CastTransferPolicy.Snapshot? = null

    /**
     * Converts every queue entry with mediaItemToQueueItem and clamps the index into the list,
     * e.g. three items with currentMediaItemIndex 5 give index 2; an empty queue gives index 0.
     */
    internal fun captureSnapshot(player: Player): CastTransferPolicy.Snapshot {
        val count = player.mediaItemCount
        val items = if (count > 0) {
            (0 until count).map { mediaItemToQueueItem(player.getMediaItemAt(it)) }
        } else {
            emptyList()
        }
        val index = if (items.isNotEmpty()) player.currentMediaItemIndex.coerceIn(0, items.lastIndex) else 0
        val raw = player.currentPosition
        // Any negative position, C.TIME_UNSET included, becomes -1, which later code reads as
        // "position unknown".
        val pos = when {
            raw < 0 -> -1L
            raw == C.TIME_UNSET -> -1L
            else -> raw
        }
        return CastTransferPolicy.Snapshot(items, index, pos, player.playWhenReady)
    }

    // Cache last known good position from playback for use during transitions
    private fun updateLastActiveSnapshotFrom(player: Player) {
        // An empty queue keeps the previous snapshot instead of overwriting it.
        if (player.mediaItemCount <= 0) return

        // The new snapshot is compared with the previous one by the mediaId of each current item,
        // so the position rules below only reuse an old position for the same track.
        val snapshot = captureSnapshot(player)
        val prev = lastActiveSnapshot
        val prevCurrentItemId = prev?.items?.getOrNull(prev.currentIndex)?.mediaId
        val currentItemId = snapshot.items.getOrNull(snapshot.currentIndex)?.mediaId
        
        // A cast player may report 0 while not actively playing; keep the previous
        // positive position for the same item.
        val resolvedPos = when {
            // Cast target reports 0 for the same item that previously had a positive position
            // and is not playing: hold the previous position.
            (player === castPlaybackAdapter || player === castPlayer) &&
                    snapshot.positionMs <= 0L &&
                    currentItemId != null &&
                    currentItemId == prevCurrentItemId &&
                    (prev?.positionMs ?: 0L) > 0L &&
                    !(player.isPlaying && player.playbackState == Player.STATE_READY) -> prev!!.positionMs

            // If the snapshot reports a valid position, use it.
            snapshot.positionMs >= 0L -> snapshot.positionMs

            // Retain last known position for the same item.
            currentItemId != null && currentItemId == prevCurrentItemId && (prev?.positionMs ?: -1L) >= 0L -> prev!!.positionMs
            
            // Default to 0 for new tracks.
            else -> 0L
        }
        // Only the position is replaced; items, index and playWhenReady come from the fresh
        // snapshot.
        val lastKnown = snapshot.copy(positionMs = resolvedPos)
        lastActiveSnapshot = lastKnown
    }

    /**
     * forCast drops the audioUrl extra, the request metadata and the custom cache key, while the
     * playback URI itself is set in both cases.
     */
    private fun queueItemToMediaItem(q: CastTransferPolicy.QueueItem, forCast: Boolean): MediaItem {
        val extras = Bundle().apply {
            q.songId?.takeIf { it.isNotBlank() }?.let { putString("songId", it) }
            // The audio URL extra is only stored for the local player, not for Cast.
            if (!forCast) {
                q.uri?.takeIf { it.isNotBlank() }?.let { putString("audioUrl", it) }
            }
            q.albumId?.takeIf { it.isNotBlank() }?.let { putString("albumId", it) }
        }
        // A null or blank MIME type falls back to audio/mpeg.
        val mediaItemBuilder = MediaItem.Builder()
            .setMediaId(q.mediaId)
            .setMimeType(q.mimeType?.takeIf { it.isNotBlank() } ?: "audio/mpeg")

        // Title and artist placeholders apply only to null values; an empty string is passed
        // through unchanged.
        val metadata = MediaMetadata.Builder()
            .setTitle(q.title ?: "Liveset")
            .setArtist(q.artist ?: "Onbekende Artiest")
            .setAlbumTitle(q.albumTitle ?: "")
            .setArtworkUri(q.artworkUri?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) })
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .setExtras(extras)
            .build()

        val item = mediaItemBuilder.setMediaMetadata(metadata).apply {
            if (!q.uri.isNullOrBlank()) setUri(Uri.parse(q.uri))
            // Attach request metadata for the local player only
            if (!forCast && !q.uri.isNullOrBlank()) {
                setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(Uri.parse(q.uri)).build())
                // Custom cache key identifies the track in the cache
                val cacheKey = q.songId?.takeIf { it.isNotBlank() } ?: q.mediaId
                if (cacheKey.isNotBlank()) setCustomCacheKey(cacheKey)
            }
        }.build()
        return item
    }

    // ── Shared helper to push diagnostics from either ExoPlayer or CastPlayer ──
    private fun updateDiagnosticsForActivePlayer(player: Player) {
        val currentItem = player.currentMediaItem
        // Unknown state codes are reported as STATE_ plus the raw number rather than dropped.
        val stateName = when (player.playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "STATE_${player.playbackState}"
        }
        // Negative positions are clamped to 0, and an unset duration is reported as 0, so the
        // diagnostics never hold negative times.
        val pos = player.currentPosition.coerceAtLeast(0L)
        val bufPos = player.bufferedPosition.coerceAtLeast(0L)
        val rawDur = player.duration
        val dur = if (rawDur == C.TIME_UNSET) 0L else rawDur
        DiagnosticsStore.updatePlayerSnapshot(
            playbackState = stateName,
            playWhenReady = player.playWhenReady,
            isPlaying = player.isPlaying,
            positionMs = pos,
            bufferedPositionMs = bufPos,
            durationMs = dur,
            mediaId = currentItem?.mediaId,
            mimeType = currentItem?.localConfiguration?.mimeType,
            sanitizedUri = currentItem?.localConfiguration?.uri?.toString()
        )
    }

    /**
     * Inverse of queueItemToMediaItem; the URI is taken from the playback configuration, then the
     * request metadata, then a non-blank audioUrl extra.
     */
    private fun mediaItemToQueueItem(item: MediaItem): CastTransferPolicy.QueueItem {
        val extras = item.mediaMetadata.extras
        
        // Prefer the playback URI, then the request URI, then the audioUrl extra.
        val uri = item.localConfiguration?.uri?.toString() 
            ?: item.requestMetadata.mediaUri?.toString()
            ?: extras?.getString("audioUrl")?.takeIf { it.isNotBlank() }

        // Per-track items keep their base display metadata in extras.
        val isPerTrack = extras?.getBoolean("wl_is_per_track_metadata", false) ?: false

        return CastTransferPolicy.QueueItem(
            mediaId = item.mediaId,
            songId = extras?.getString("songId")?.takeIf { it.isNotBlank() },
            albumId = extras?.getString("albumId")?.takeIf { it.isNotBlank() },
            uri = uri,
            mimeType = item.localConfiguration?.mimeType,
            title = if (isPerTrack) extras?.getString("wl_base_title")?.takeIf { it.isNotBlank() } ?: item.mediaMetadata.title?.toString() else item.mediaMetadata.title?.toString(),
            artist = if (isPerTrack) extras?.getString("wl_base_artist")?.takeIf { it.isNotBlank() } ?: item.mediaMetadata.artist?.toString() else item.mediaMetadata.artist?.toString(),
            albumTitle = if (isPerTrack) extras?.getString("wl_base_album") ?: item.mediaMetadata.albumTitle?.toString() else item.mediaMetadata.albumTitle?.toString(),
            artworkUri = item.mediaMetadata.artworkUri?.toString()
        )
    }

    // User-safe error message for Cast playback failures — never expose raw exceptions
    internal fun safeUserCastError(error: Throwable): String {
        // Only resolution failures show their own text, passed through Sanitizer with the argument
        // 120; other errors, and a blank sanitized message, give the fixed generic message.
        return if (error is PlaybackStreamResolver.ResolutionException) {
            Sanitizer.sanitize(error.message, 120).ifBlank { "Track kan niet op Cast-apparaat worden afgespeeld" }
        } else {
            "Track kan niet op Cast-apparaat worden afgespeeld"
        }
    }

    // Track the active Sonos target using the active output adapter identity.
    internal var sonosPlaybackAdapter: SonosPlaybackAdapter? = null
    /**
     * While the gate reports busy, the adapter's isSonosTargetActive lambda returns false.
     */
    internal val sonosOperationGate = SonosOutputOperationGate()

    /**
     * Sonos counts as active only when activePlayer is the very adapter instance, by reference,
     * not merely some Sonos adapter.
     */
    internal fun isSonosTargetActive(): Boolean {
        if (!this::activePlayer.isInitialized) return false
        val sonosAdapter = sonosPlaybackAdapter ?: return false
        return activePlayer === sonosAdapter
    }

    internal fun isRemoteTargetActive(): Boolean {
        return isCastTargetActive() || isSonosTargetActive()
    }

    internal lateinit var sonosEngine: SonosPlaybackEngine

    internal lateinit var sonosIntentController: SonosRemotePlayIntentController

    /**
     * Builds the adapter once and caches it in sonosPlaybackAdapter. sonosEngine and
     * sonosIntentController must be assigned before the first call, or reading these lateinit
     * properties throws.
     */
    private fun ensureSonosPlaybackAdapter(): SonosPlaybackAdapter {
        return sonosPlaybackAdapter ?: run {
            val newAdapter = SonosPlaybackAdapter(
                engine = sonosEngine,
                serviceScope = serviceScope,
                intentController = sonosIntentController,
                mainLooper = Looper.getMainLooper(),
                isSonosTargetActive = { !isServiceDestroyed && isSonosTargetActive() && !sonosOperationGate.isBusy },
                onEngineError = { message -> SonosManager.reportError(message) }
            )
            sonosPlaybackAdapter = newAdapter
            newAdapter
        }
    }
}
