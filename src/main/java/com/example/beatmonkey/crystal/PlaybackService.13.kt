/*
 * Runs media playback as a MediaLibraryService that can move between local ExoPlayer output, Sonos
 * and Cast. It keeps the active player, the Sonos engine and controllers, and the background jobs
 * they run, all on one main-thread coroutine scope. Switching to Cast first takes the Sonos
 * operation gate, then tears down the staged Sonos state and hands the rest to the orchestrator
 * asynchronously. A last-active Sonos snapshot and a stored position keep the queue and progress
 * across transfers and lifecycle cleanup. A one-second ticker refreshes per-track metadata only
 * while ExoPlayer is the active player and is playing.
 */
package com.example.beatmonkey.crystal

import android.content.Context
import android.os.Bundle
import androidx.media3.cast.CastPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackAdapter
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosRemotePlayIntentController
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlaybackService : MediaLibraryService() {

    private lateinit var activePlayer: Player
    internal lateinit var exoPlayer: ExoPlayer
    internal var sonosPlaybackAdapter: SonosPlaybackAdapter? = null
    internal lateinit var sonosEngine: SonosPlaybackEngine
    internal lateinit var sonosIntentController: SonosRemotePlayIntentController
    private var lastActiveSonosSnapshot: CastTransferPolicy.Snapshot? = null
    private var sonosTransferJob: Job? = null
    private var sonosDisconnectJob: Job? = null
    internal var activeSonosCleanupJob: Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs, and Dispatchers.Main
     * runs all launched work on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val sonosCoordinator = SonosTransferCoordinator()
    internal val sonosOperationGate = SonosOutputOperationGate()
    internal lateinit var sonosTargetOrchestrator: SonosTargetTransactionOrchestrator
    
    private var perTrackTickerJob: Job? = null

    private fun switchPendingSonosToCast(castPlayer: CastPlayer) {
        // With force set, a Cast handoff still competes through the gate. Any result other than
        // Acquired leaves every field untouched and returns.
        val acquireResult = sonosOperationGate.tryAcquire(SonosOutputOperationGate.OperationKind.DISCONNECT_TO_CAST, force = true)
        val token = (acquireResult as? SonosOutputOperationGate.AcquireResult.Acquired)?.token ?: return
        // The discovery job is taken out of the field before it is cancelled. The orchestrator
        // receives it together with the current cleanup job.
        val previousDiscovery = sonosTransferJob
        sonosTransferJob = null
        previousDiscovery?.cancel()
        val previousCleanup = activeSonosCleanupJob
        sonosCoordinator.clearStagedSpeaker()
        clearSonosStagingAndRestoreLocalVolume()
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        SonosManager.updatePlaybackState(false, true, null)

        // Only the orchestrator step is asynchronous. Staging, the intent controller and the
        // published state are already cleared synchronously above.
        sonosDisconnectJob = serviceScope.launch {
            sonosTargetOrchestrator.executeAbortPendingAndHandoffToCast(
                token,
                previousDiscovery,
                previousCleanup
            )
        }
    }

    private fun resolveLocalFileOrFallbackUri(q: CastTransferPolicy.QueueItem): String {
        // Looks up by mediaId first, then by songId only if it is non-blank and differs from
        // mediaId. With mediaId "a" and songId "a" only one lookup runs.
        val downloadedFile = OfflineStorage.getDownloadedFile(this, q.mediaId)
            ?: q.songId?.takeIf { it.isNotBlank() && it != q.mediaId }
                ?.let { OfflineStorage.getDownloadedFile(this, it) }
        // A file that exists but has zero length is ignored, and the item's own uri is returned
        // instead.
        return if (downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0L) {
            "file://${downloadedFile.absolutePath}"
        } else {
            q.uri
        }
    }

    internal fun updateLastActiveSonosSnapshotFrom(player: Player) {
        // An empty queue never replaces the stored snapshot.
        if (player.mediaItemCount <= 0) return
        val snapshot = captureSnapshot(player)
        val previous = lastActiveSonosSnapshot
        val snapshotCurrentId = snapshot.items.getOrNull(snapshot.currentIndex)?.mediaId
        val previousCurrentId = previous?.items?.getOrNull(previous.currentIndex)?.mediaId
        // If Sonos reports 0 for the same track after the stored snapshot had 42000 ms, and the
        // adapter is not both playing and READY, 42000 is kept. A negative position falls back to
        // the previous value for the same track, otherwise to 0.
        val correctedPositionMs = when {
            player === sonosPlaybackAdapter &&
                snapshot.positionMs <= 0L &&
                snapshotCurrentId != null &&
                snapshotCurrentId == previousCurrentId &&
                (previous?.positionMs ?: 0L) > 0L &&
                !(sonosPlaybackAdapter!!.isPlaying && sonosPlaybackAdapter!!.playbackState == Player.STATE_READY) -> previous!!.positionMs
            snapshot.positionMs >= 0L -> snapshot.positionMs
            snapshotCurrentId != null && snapshotCurrentId == previousCurrentId -> previous?.positionMs?.takeIf { it >= 0L } ?: 0L
            else -> snapshot.positionMs.coerceAtLeast(0L)
        }
        lastActiveSonosSnapshot = snapshot.copy(positionMs = correctedPositionMs)
    }

    private fun persistSonosSnapshotOnLifecycleCleanup() {
        if (!::sonosEngine.isInitialized) return
        val state = sonosEngine.state.value
        // Nothing is written without current media or with a position of 0 or less.
        val media = state.currentMedia ?: return
        val positionMs = state.confirmedPositionMs.coerceAtLeast(0L)
        if (positionMs <= 0L) return
        try {
            val sharedPrefs = getSharedPreferences("playback_state", Context.MODE_PRIVATE)
            val currentAlbumId = sharedPrefs.getString("albumId", "") ?: ""
            if (!PlaybackPersistencePolicy.canUpdateLocalPosition(currentAlbumId, media.mediaId, false)) return
            // Writes both units from one value, so 61500 ms is stored as 61 seconds and 61500 ms,
            // and marks playback as not playing.
            sharedPrefs.edit()
                .putLong("positionSeconds", positionMs / 1_000L)
                .putLong("positionMs", positionMs)
                .putBoolean("isPlaying", false)
                .putLong("timestamp", System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Fills only keys that are still blank, and only with non-blank values, so the first base
     * values written stay in place when later writes carry different values.
     */
    private fun Bundle.putBaseSetMetadataIfAbsent(title: String, artist: String, albumTitle: String) {
        if (getString("wl_base_title").isNullOrBlank() && title.isNotBlank()) {
            putString("wl_base_title", title)
        }
        if (getString("wl_base_artist").isNullOrBlank() && artist.isNotBlank()) {
            putString("wl_base_artist", artist)
        }
        if (getString("wl_base_album").isNullOrBlank() && albumTitle.isNotBlank()) {
            putString("wl_base_album", albumTitle)
        }
    }

    private fun extractBaseSetMetadata(item: MediaItem): BaseSetMetadata {
        val meta = item.mediaMetadata
        val extras = meta.extras
        // Each field falls back from the extras key to the metadata field to a fixed default. The
        // album accepts a blank extras value and otherwise falls back to an empty string.
        val baseTitle = extras?.getString("wl_base_title")?.takeIf { it.isNotBlank() }
            ?: meta.title?.toString()?.takeIf { it.isNotBlank() }
            ?: "Liveset"
        val baseArtist = extras?.getString("wl_base_artist")?.takeIf { it.isNotBlank() }
            ?: meta.artist?.toString()?.takeIf { it.isNotBlank() }
            ?: "Onbekende Artiest"
        val baseAlbum = extras?.getString("wl_base_album")
            ?: meta.albumTitle?.toString().orEmpty()
        return BaseSetMetadata(baseTitle, baseArtist, baseAlbum)
    }

    private fun startPerTrackMetadataTicker() {
        if (isRemoteTargetActive()) return
        // Never starts while a remote target is active, and never runs a second ticker while one
        // is still running.
        if (perTrackTickerJob?.isActive == true) return
        perTrackTickerJob = serviceScope.launch {
            // The loop ends once a remote target takes over, the active player is no longer
            // exoPlayer, or playback stops. After that the ticker has to be started again.
            while (isActive && !isRemoteTargetActive() && ::activePlayer.isInitialized) {
                if (activePlayer !== exoPlayer || !::exoPlayer.isInitialized) break
                if (!exoPlayer.isPlaying) break
                syncPerTrackMediaMetadata()
                delay(1000)
            }
        }
    }

    private fun stopPerTrackMetadataTicker() {
        perTrackTickerJob?.cancel()
        perTrackTickerJob = null
    }

}
