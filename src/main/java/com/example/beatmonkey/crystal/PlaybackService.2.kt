/*
 * Runs the media library service that gives controllers a browsable library and one session, and
 * routes playback through a local ExoPlayer or a remote Cast or Sonos target. Controller requests
 * arrive through libraryCallback. It adds custom commands, serves browse and search results from
 * cached or loaded library data, and holds back player commands and queue additions while Sonos
 * work is unresolved. playerListener watches whichever player is active and mirrors its state into
 * diagnostics and preferences. It also refreshes the active-item and tracklist fields and keeps
 * snapshots of remote playback for a later switchback. remoteMediaObserver and
 * sonosServiceDelegate move Cast and Sonos manager events onto the main looper, where they drive
 * transfers, aborts and cleanup through the coordinators and the operation gate.
 */
package com.example.beatmonkey.crystal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.cast.CastPlayer
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastPlaybackAdapter
import com.example.beatmonkey.crystal.cast.CastQueueMutationController
import com.example.beatmonkey.crystal.cast.CastRemotePlayIntentController
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackAdapter
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosRemotePlayIntentController
import com.example.beatmonkey.crystal.sonos.SonosServiceCommandFence
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import com.example.beatmonkey.crystal.sonos.SonosTopologySnapshot
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import com.example.beatmonkey.crystal.sonos.SonosTransferPolicy
import com.example.beatmonkey.crystal.sonos.SonosTrustStore
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.Sanitizer
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PlaybackService : MediaLibraryService() {

    companion object {
        private const val TAG = "PlaybackService"

        /**
         * Lives in the companion object, so it is one instance per process, shared by every
         * service instance and reachable without a service reference.
         */
        val audioProcessor = ProjectMAudioProcessor()
    }

    /**
     * Song count of the current item's album, taken from its albumSongCount extra only when
     * positive. It is null when the extra is missing or not positive. The tracklist custom command
     * falls back to it when the current item's extras lack a usable count.
     */
    @Volatile
    private var activeAlbumSongCount: Int? = null

    /**
     * Base title, artist and album of the current set. It is replaced on every item transition,
     * and the tracklist metadata command merges into it field by field.
     */
    @Volatile
    private var activeBaseMetadata: BaseSetMetadata? = null

    /**
     * Media id of the item last accepted by onMediaItemTransition, and null once the playlist is
     * empty. It is compared with incoming ids to skip metadata-only transitions and to decide
     * whether a tracklist update targets what is playing.
     */
    @Volatile
    internal var activeMediaId: String? = null

    /**
     * Read without an initialization check inside playerListener callbacks, so those callbacks
     * must only fire after this is assigned. Other handlers guard with
     * ::activePlayer.isInitialized before touching it.
     */
    private lateinit var activePlayer: Player

    @Volatile
    internal var activeSongId: String? = null

    /**
     * Cached tracklist of the current set. activeTracklistMediaId and activeTracklistSongId record
     * which item it belongs to. The three are always set together and cleared together in the code
     * below.
     */
    @Volatile
    internal var activeTracklist: TracklistResponse? = null

    @Volatile
    internal var activeTracklistMediaId: String? = null

    @Volatile
    internal var activeTracklistSongId: String? = null

    /**
     * Updated only from onCastPlayerChanged on the main looper. It is null when the Cast manager
     * reports no player.
     */
    internal var castPlayer: CastPlayer? = null

    @Volatile
    private var currentAlbumId: String? = null

    /**
     * While true, onMediaItemTransition and onTimelineChanged return early, so item or timeline
     * changes made under this flag are not treated as local mutations.
     */
    private var isUpdatingPerTrackMetadata: Boolean = false
    /**
     * Reset to null whenever the active item or its tracklist changes, so the next per-track
     * metadata sync does not match a key from the previous item.
     */
    internal var lastAppliedMetadataKey: String? = null
    /**
     * Cancelled together with an increment of tracklistLoadSeq whenever the active item or its
     * tracklist is superseded.
     */
    private var tracklistFetchJob: Job? = null
    private var transferJob: Job? = null

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     * Dispatchers.Main runs every launched block on the main thread unless the block switches
     * context.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Used to defer work to a later main-thread task, for example clearing isSwitchingCastToSonos
     * only after the session end has been processed.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    private var mediaLibrarySession: MediaLibrarySession? = null
    /**
     * Last known Cast queue, index and position. It is refreshed from player callbacks and remote
     * progress while Cast owns playback, and cleared when the queue is mutated or Cast is
     * abandoned for Sonos.
     */
    private var lastActiveSnapshot: CastTransferPolicy.Snapshot? = null
    /**
     * Compared with each newly reported cast player; when they differ, the pending player's
     * listener is detached before castPlayer is replaced.
     */
    private var pendingCastTargetPlayer: CastPlayer? = null
    /**
     * True only while the service itself writes playWhenReady on the local source.
     * onPlayWhenReadyChanged then skips its local-mutation handling for that change.
     */
    internal var isPausingSourceForSonosCommit: Boolean = false
    private var isPausingSourceForCastCommit: Boolean = false
    /**
     * While it equals an incoming item's media id, onMediaItemTransition skips restoring the saved
     * playback position for that item. It is cleared on the first local transition to that id.
     */
    private var suppressAutoResumeForSwitchbackMediaId: String? = null
    /**
     * Set just before the Cast session is ended for a Sonos switch. It is cleared by a task posted
     * afterwards, not inline.
     */
    private var isSwitchingCastToSonos: Boolean = false

    internal val castCoordinator = CastTransferCoordinator()
    internal val sonosCoordinator = SonosTransferCoordinator()
    /**
     * Admits Sonos output operations through tryAcquire tokens. The handlers below treat a failed
     * acquire as "busy with another action". isDisconnecting blocks new speaker selections and
     * makes onAddMediaItems wait for sonosDisconnectJob.
     */
    internal val sonosOperationGate = SonosOutputOperationGate()
    internal lateinit var sonosIntentController: SonosRemotePlayIntentController

    internal lateinit var exoPlayer: ExoPlayer
    internal lateinit var prefsManager: PreferencesManager
    internal lateinit var sonosEngine: SonosPlaybackEngine
    internal var sonosPlaybackAdapter: SonosPlaybackAdapter? = null
    internal var sonosTargetOrchestrator: SonosTargetTransactionOrchestrator? = null
    /**
     * Cleanup that onAddMediaItems awaits before handing the new items back, when no fresh abort
     * has to be started.
     */
    internal var activeSonosCleanupJob: Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>? = null
    private var sonosDisconnectJob: Job? = null
    private var sonosTransferJob: Job? = null
    private var castPlaybackAdapter: CastPlaybackAdapter? = null
    /**
     * onRelabelled may be invoked off the main thread. Posting keeps the coordinator's
     * failure-play suppression change for that generation on the main thread with the rest of the
     * coordinator state.
     */
    internal val castIntentController = CastRemotePlayIntentController(
        coordinator = castCoordinator,
        sourceWasPlayingProvider = { castPlayer?.playbackState == Player.STATE_BUFFERING },
        onRelabelled = { generation ->
            mainHandler.post { castCoordinator.clearFailurePlaySuppression(generation) }
        }
    )
    /**
     * Wired with lambdas so the controller reaches service state only through these hooks.
     * getMediaManager prefers the Cast playback adapter and falls back to the raw castPlayer.
     */
    internal val castQueueController = CastQueueMutationController(
        coordinator = castCoordinator,
        intentController = castIntentController,
        getMediaManager = { castPlaybackAdapter ?: castPlayer },
        replaceRemoteQueue = { items, startIndex, positionMs ->
            replaceRemoteQueueOnCast(items, startIndex, positionMs)
        },
        completePendingLoadForQueueChange = { playWhenReady ->
            cleanupPendingCastLoad(
                allowPlayWhenReadyRelabelContinuation = playWhenReady,
                allowRequestLoadHandoff = false
            )
        },
        clearArtworkForQueueChange = {
            castPlaybackAdapter?.updateSyncedMediaMetadata(null, null, false)
        },
        stopRemoteClientBestEffort = {
            // Best effort: a failing stop on the receiver is ignored
            try {
                CastManager.remoteMediaClient?.stop()
            } catch (e: Throwable) {
            }
        },
        invalidateLastCastSnapshot = {
            lastActiveSnapshot = null
        }
    )
    /**
     * Reused for every tracklist JSON parse in onCustomCommand.
     */
    private val tracklistGson = Gson()
    @Volatile
    internal var cachedRecentAlbums: List<Album> = emptyList()

    @Volatile
    internal var cachedAllAlbums: List<Album> = emptyList()

    /**
     * Generation counter for tracklist loads. It is incremented every time tracklistFetchJob is
     * cancelled for a new item, an empty playlist or an incoming tracklist.
     */
    internal val tracklistLoadSeq = AtomicLong(0L)
    private val controllerResyncSeq = AtomicLong(0L)
    /**
     * While true, item transitions and playlist timeline changes are ignored just as they are
     * during per-track metadata updates.
     */
    @Volatile private var isResyncingControllerAfterAddFailure = false
    /**
     * Checked by the Sonos retry and acknowledge handlers, which refuse to start work once it is
     * set.
     */
    @Volatile private var isServiceDestroyed = false
    private val libraryCallback = object : MediaLibrarySession.Callback {
            override fun onConnect(
                session: MediaSession,
                controller: MediaSession.ControllerInfo
            ): MediaSession.ConnectionResult {
                // Starts from the default commands granted by the superclass and extends them
                // below rather than replacing them.
                val result = super.onConnect(session, controller)

                // Update the session status in diagnostics
                DiagnosticsStore.updateSessionStatus(connected = true)
                DebugLogger.log(TAG, "Controller connected: ${controller.packageName}")
                // Both spellings of the tracklist action are granted, and onCustomCommand handles
                // them identically.
                val sessionCommands = result.availableSessionCommands.buildUpon()
                    .add(SessionCommand("action_tracklist", Bundle.EMPTY))
                    .add(SessionCommand("ACTION_TRACKLIST", Bundle.EMPTY))
                    .add(SessionCommand("action_update_tracklist_metadata", Bundle.EMPTY))
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_LIBRARY_ROOT)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_CHILDREN)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_ITEM)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_SEARCH)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_SUBSCRIBE)
                    .build()

                val playerCommands = result.availablePlayerCommands.buildUpon()
                    .add(Player.COMMAND_PLAY_PAUSE)
                    .add(Player.COMMAND_SEEK_FORWARD)
                    .add(Player.COMMAND_SEEK_BACK)
                    .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                    .build()

                // The same one-button layout is set on the session for this controller and also
                // returned in the connection result.
                val customLayout = listOf(createTracklistButton())
                session.setCustomLayout(controller, customLayout)

                return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(sessionCommands)
                    .setAvailablePlayerCommands(playerCommands)
                    .setCustomLayout(customLayout)
                    .build()
            }

            override fun onDisconnected(session: MediaSession, controller: MediaSession.ControllerInfo) {
                super.onDisconnected(session, controller)
                DiagnosticsStore.updateSessionStatus(connected = false)
                DebugLogger.log(TAG, "Controller disconnected: ${controller.packageName}")
            }

            override fun onCustomCommand(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                customCommand: SessionCommand,
                args: Bundle
            ): ListenableFuture<SessionResult> {
                // Dispatches on the action string. Unknown actions go to the superclass, and both
                // known actions always resolve with RESULT_SUCCESS.
                when (customCommand.customAction) {
                    "action_tracklist",
                    "ACTION_TRACKLIST" -> {
                        Log.d(TAG, "Custom action 'action_tracklist' triggered from Android Auto / Controller")

                        // Broadcast the action to a running MainActivity
                        val intent = Intent(MainActivity.ACTION_OPEN_TRACKLIST)
                        // setPackage limits the broadcast to receivers in this app.
                        intent.setPackage(packageName)
                        sendBroadcast(intent)

                        val launchIntent = Intent(this@PlaybackService, MainActivity::class.java).apply {
                            action = Intent.ACTION_MAIN
                            addCategory(Intent.CATEGORY_LAUNCHER)
                            // NEW_TASK is required to start an activity from a service context.
                            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of
                            // stacking a new one.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            putExtra("SHOW_PLAYER", true)
                            putExtra("SHOW_TRACKLIST", true)
                        }
                        // A failed launch is only logged. The command still reports success
                        // because the broadcast above has already gone out.
                        try {
                            startActivity(launchIntent)
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to launch activity for tracklist (${e.javaClass.simpleName})")
                        }

                        val result = SessionResult(SessionResult.RESULT_SUCCESS)
                        return Futures.immediateFuture(result)
                    }
                    "action_update_tracklist_metadata" -> {
                        // Without a non-blank media id and non-blank JSON the command does nothing
                        // but still reports success.
                        val mediaId = args.getString("wl_tracklist_media_id").orEmpty()
                        // A blank song id becomes null, so the fallback chain used for
                        // activeTracklistSongId applies.
                        val songId = args.getString("wl_tracklist_song_id")?.ifBlank { null }
                        val tracklistJson = args.getString("wl_tracklist_json").orEmpty()
                        if (mediaId.isNotBlank() && tracklistJson.isNotBlank()) {
                            try {
                                val parsed = tracklistGson.fromJson(tracklistJson, TracklistResponse::class.java)
                                // A null parse result or an empty track list is ignored silently.
                                if (parsed != null && parsed.tracks.isNotEmpty()) {
                                    // Prefers the active player, which may be a remote one, then
                                    // the local ExoPlayer. It is null before either is
                                    // initialized.
                                    val currentItem = when {
                                        ::activePlayer.isInitialized -> activePlayer.currentMediaItem
                                        ::exoPlayer.isInitialized -> exoPlayer.currentMediaItem
                                        else -> null
                                    }
                                    val currentExtras = currentItem?.mediaMetadata?.extras
                                    val currentSongId = currentExtras?.getString("songId")
                                    val currentItemAlbumId = currentExtras?.getString("albumId")
                                    // The extra defaults to -1 when absent and only positive
                                    // counts are kept. For example, an extra of 0 falls back to
                                    // activeAlbumSongCount.
                                    val currentAlbumSongCount = currentExtras
                                        ?.getInt("albumSongCount", -1)
                                        ?.takeIf { it > 0 }
                                        ?: activeAlbumSongCount
                                    // Arguments are positional, in this order: requested media id,
                                    // active media id, current album id, whether a current item
                                    // exists, the item's media id, its song id, its album id, the
                                    // active song id, the album song count and the requested song
                                    // id. The result tells whether to accept and whether the
                                    // request matches the active media.
                                    val updateDecision = evaluateTracklistMetadataUpdate(
                                        mediaId,
                                        activeMediaId,
                                        currentAlbumId,
                                        currentItem != null,
                                        currentItem?.mediaId,
                                        currentSongId,
                                        currentItemAlbumId,
                                        activeSongId,
                                        currentAlbumSongCount,
                                        songId
                                    )
                                    val matchesActiveMedia = updateDecision.matchesActive
                                    if (updateDecision.accept) {
                                        val baseTitle = args.getString("wl_base_title")?.ifBlank { null }
                                        val baseArtist = args.getString("wl_base_artist")?.ifBlank { null }
                                        val baseAlbum = args.getString("wl_base_album")
                                        // For the playing item, missing identity fields are filled
                                        // from the current item, and any in-flight fetch is
                                        // cancelled because the supplied tracklist supersedes it.
                                        if (matchesActiveMedia) {
                                            if (activeMediaId == null && currentItem != null) {
                                                activeMediaId = currentItem.mediaId
                                            }
                                            if (activeSongId == null) {
                                                activeSongId = currentSongId?.takeIf { it.isNotBlank() }
                                            }
                                            // Merged field by field. With baseTitle "A", no
                                            // baseArtist and a previous artist "B", the result
                                            // keeps artist "B". wl_base_album is not
                                            // blank-filtered, so an empty string replaces the
                                            // previous album title.
                                            if (baseTitle != null || baseArtist != null) {
                                                val previousMetadata = activeBaseMetadata
                                                activeBaseMetadata = BaseSetMetadata(
                                                    title = baseTitle ?: previousMetadata?.title.orEmpty(),
                                                    artist = baseArtist ?: previousMetadata?.artist.orEmpty(),
                                                    albumTitle = baseAlbum ?: previousMetadata?.albumTitle.orEmpty()
                                                )
                                            }
                                            tracklistLoadSeq.incrementAndGet()
                                            tracklistFetchJob?.cancel()
                                            tracklistFetchJob = null
                                        }
                                        // Stored even when the request does not match the active
                                        // media, so a later transition to that media id can keep
                                        // this tracklist.
                                        activeTracklistMediaId = mediaId
                                        // The song id comes from the request first, then from the
                                        // current item's extras, then from activeSongId.
                                        activeTracklistSongId = songId ?: currentSongId ?: activeSongId
                                        activeTracklist = parsed
                                        lastAppliedMetadataKey = null
                                        // Per-track metadata is pushed only for local playback.
                                        // Remote targets are left alone.
                                        if (matchesActiveMedia && !isRemoteTargetActive()) {
                                            syncPerTrackMediaMetadata()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Only the exception class is logged, not the payload.
                                Log.w(TAG, "Failed to parse tracklist metadata update (${e.javaClass.simpleName})")
                            }
                        }
                        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                    }
                    else -> {
                        return super.onCustomCommand(session, controller, customCommand, args)
                    }
                }
            }

            // Always returns a single browsable, non-playable mixed folder with id "root",
            // whatever params are passed.
            override fun onGetLibraryRoot(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                params: LibraryParams?
            ): ListenableFuture<LibraryResult<MediaItem>> {
                val rootItem = MediaItem.Builder()
                    .setMediaId("root")
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setIsBrowsable(true)
                            .setIsPlayable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                            .setTitle("BeatMonkey")
                            .build()
                    )
                    .build()
                return Futures.immediateFuture(LibraryResult.ofItem(rootItem, params))
            }

            // Loads on serviceScope and completes the future later. Any exception becomes an empty
            // list instead of an error result.
            override fun onGetChildren(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                parentId: String,
                page: Int,
                pageSize: Int,
                params: LibraryParams?
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
                val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
                serviceScope.launch {
                    try {
                        val listItems = loadChildren(parentId)
                        future.set(LibraryResult.ofItemList(ImmutableList.copyOf(listItems), params))
                    } catch (e: Exception) {
                        future.set(LibraryResult.ofItemList(emptyList(), params))
                    }
                }
                return future
            }

            // Lookup order: recent albums, all albums, downloaded tracks, favorites, then an
            // asynchronous library load. The first hit wins.
            override fun onGetItem(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                mediaId: String
            ): ListenableFuture<LibraryResult<MediaItem>> {
                // Check if we can find the album or track locally
                val cachedAlbum = cachedRecentAlbums.find { it.id == mediaId } ?: cachedAllAlbums.find { it.id == mediaId }
                if (cachedAlbum != null) {
                    return Futures.immediateFuture(LibraryResult.ofItem(buildAlbumBrowseItem(cachedAlbum), null))
                }

                val cachedTrack = OfflineStorage.getDownloadedTracks(this@PlaybackService).find { it.id == mediaId }
                if (cachedTrack != null) {
                    val livesetItem = cachedTrack.toLivesetItem()
                    return Futures.immediateFuture(LibraryResult.ofItem(buildLivesetBrowseItem(livesetItem), null))
                }

                val cachedFav = OfflineStorage.getFavoriteTracks(this@PlaybackService).find { it.id == mediaId }
                if (cachedFav != null) {
                    return Futures.immediateFuture(LibraryResult.ofItem(buildLivesetBrowseItem(cachedFav), null))
                }

                // Fall back to loading the library asynchronously
                val future = SettableFuture.create<LibraryResult<MediaItem>>()
                serviceScope.launch {
                    try {
                        val listItems = loadChildren("__all__")
                        val found = listItems.find { it.mediaId == mediaId }
                        if (found != null) {
                            future.set(LibraryResult.ofItem(found, null))
                        } else {
                            // Search in "__all__" albums tracks
                            val allAlbums = listItems.filter { !it.mediaMetadata.isPlayable!! }
                            var trackFound: MediaItem? = null
                            for (albumItem in allAlbums) {
                                val tracks = loadChildren(albumItem.mediaId)
                                val t = tracks.find { it.mediaId == mediaId }
                                if (t != null) {
                                    trackFound = t
                                    break
                                }
                            }
                            if (trackFound != null) {
                                future.set(LibraryResult.ofItem(trackFound, null))
                            } else {
                                future.set(LibraryResult.ofError(androidx.media3.session.SessionError.ERROR_BAD_VALUE))
                            }
                        }
                    } catch (e: Exception) {
                        future.set(LibraryResult.ofError(androidx.media3.session.SessionError.ERROR_UNKNOWN))
                    }
                }
                return future
            }

            override fun onPlayerCommandRequest(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                playerCommand: Int
            ): Int {
                // The fence weighs the command against whether a Sonos target is active and
                // against the gate and engine state. A refusal is returned as
                // RESULT_ERROR_INVALID_STATE and the command never reaches the player.
                val decision = SonosServiceCommandFence.evaluatePlayerCommand(
                    playerCommand = playerCommand,
                    sonosTargetActive = isSonosTargetActive(),
                    gate = sonosOperationGate,
                    engine = sonosEngine
                )
                if (!decision.allowed) {
                    // When a command is refused during local playback, the local player is also
                    // paused. The flag covers the listener callbacks that run during the setter
                    // call, and try/finally clears it even if the setter throws.
                    if (!isSonosTargetActive() && ::exoPlayer.isInitialized && exoPlayer.playWhenReady) {
                        isPausingSourceForSonosCommit = true
                        try {
                            exoPlayer.playWhenReady = false
                        } finally {
                            isPausingSourceForSonosCommit = false
                        }
                    }
                    // The Sonos error is shown only when the fence supplied a user message.
                    decision.userErrorMessage?.let(SonosManager::reportError)
                    DebugLogger.log("Sonos", "Blocked playerCommand=$playerCommand while Sonos cleanup/transition unresolved")
                    return SessionResult.RESULT_ERROR_INVALID_STATE
                }
                return super.onPlayerCommandRequest(session, controller, playerCommand)
            }

            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>
            ): ListenableFuture<MutableList<MediaItem>> {
                // The items are handed back unchanged, but only after any Sonos disconnect and
                // cleanup finish. This holds the add until remote side effects are settled.
                val future = SettableFuture.create<MutableList<MediaItem>>()
                val sonos = isSonosTargetActive()
                val hadLocalPendingCastLoad = castCoordinator.hasPendingLoad()
                // Pending Sonos side effects are aborted (or the running cleanup is awaited) before adding
                val previousSonosCleanup = if (SonosServiceCommandFence.hasPendingSonosSideEffectToAbort(
                    sonos,
                    sonosCoordinator,
                    sonosOperationGate,
                    sonosEngine,
                    sonosTransferJob?.isActive == true
                )) {
                    enqueueAbortPendingSonosTransfer(resetIntents = false)
                } else activeSonosCleanupJob
                // The disconnect job is joined only while the gate still reports a disconnect.
                val pendingSonosDisconnect = if (sonosOperationGate.isDisconnecting) sonosDisconnectJob else null
                // Pending play intents are captured before the coordinators are told an add has
                // started, which is why these calls come before onAddMediaItemsStarted.
                castIntentController.capturePendingPlayWhenReadyBeforeAddAbort()
                if (sonos && ::sonosIntentController.isInitialized) {
                    sonosIntentController.capturePendingPlayWhenReadyBeforeAddAbort()
                }
                castCoordinator.onAddMediaItemsStarted()
                sonosCoordinator.onAddMediaItemsStarted()
                // A local pending Cast load is completed on the main looper. The remote queue
                // transport is marked as possibly changed, and the load is tagged as coming from
                // an add.
                if (hadLocalPendingCastLoad) {
                    runOnMainLooper {
                        cleanupPendingCastLoad(
                            allowPlayWhenReadyRelabelContinuation = true,
                            allowRequestLoadHandoff = false,
                            remoteQueueTransportMayHaveChanged = true,
                            fromAddMediaItems = true
                        )
                    }
                }
                // If the awaited cleanup throws, the add fails with that exception instead of
                // returning the items.
                serviceScope.launch {
                    try {
                        pendingSonosDisconnect?.join()
                        previousSonosCleanup?.await()
                        future.set(mediaItems)
                    } catch (error: Exception) {
                        future.setException(error)
                    }
                }
                return future
            }

            override fun onSearch(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                query: String,
                params: LibraryParams?
            ): ListenableFuture<LibraryResult<Void>> {
                // Notifies the browser at once. The actual matching happens only when it calls
                // onGetSearchResult.
                session.notifySearchResultChanged(browser, query, 0, params)
                return Futures.immediateFuture(LibraryResult.ofVoid(params))
            }

            override fun onGetSearchResult(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                query: String,
                page: Int,
                pageSize: Int,
                params: LibraryParams?
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
                // Case-insensitive substring match. An album whose title matches is added alone,
                // without scanning its tracks. Otherwise its tracks are added when title or artist
                // matches. An empty query matches every album.
                val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
                serviceScope.launch {
                    try {
                        val allItems = loadChildren("__all__")
                        val albumsOnly = allItems.filter { !it.mediaMetadata.isPlayable!! }

                        val results = mutableListOf<MediaItem>()
                        val normalizedQuery = query.trim().lowercase()

                        for (albumItem in albumsOnly) {
                            val albumTitle = albumItem.mediaMetadata.title?.toString() ?: ""
                            if (albumTitle.lowercase().contains(normalizedQuery)) {
                                results.add(albumItem)
                                continue
                            }

                            val albumId = albumItem.mediaId
                            val tracks = loadChildren(albumId)
                            for (track in tracks) {
                                val trackTitle = track.mediaMetadata.title?.toString() ?: ""
                                val trackArtist = track.mediaMetadata.artist?.toString() ?: ""
                                if (trackTitle.lowercase().contains(normalizedQuery) ||
                                    trackArtist.lowercase().contains(normalizedQuery)) {
                                    results.add(track)
                                }
                            }
                        }

                        // Clamped paging. With 25 results and pageSize 10, page 2 returns results
                        // 20 to 24, and page 3 starts at 30, is clamped to 25 and returns an empty
                        // list.
                        val startIndex = (page * pageSize).coerceAtMost(results.size)
                        val endIndex = (startIndex + pageSize).coerceAtMost(results.size)
                        val pagedResults = results.subList(startIndex, endIndex)

                        future.set(LibraryResult.ofItemList(ImmutableList.copyOf(pagedResults), params))
                    } catch (e: Exception) {
                        future.set(LibraryResult.ofItemList(ImmutableList.of(), params))
                    }
                }
                return future
            }
        }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Reads activePlayer, not the listener's source, so diagnostics always describe the
            // player currently in use.
            val player = activePlayer
            val state = when (playbackState) {
                Player.STATE_IDLE -> "IDLE"
                Player.STATE_BUFFERING -> "BUFFERING"
                Player.STATE_READY -> "READY"
                Player.STATE_ENDED -> "ENDED"
                else -> "STATE_$playbackState"
            }
            val suppressionReason = when (player.playbackSuppressionReason) {
                Player.PLAYBACK_SUPPRESSION_REASON_NONE -> "NONE"
                Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> "TRANSIENT_AUDIO_FOCUS_LOSS"
                Player.PLAYBACK_SUPPRESSION_REASON_UNSUITABLE_AUDIO_OUTPUT -> "UNSUITABLE_AUDIO_OUTPUT"
                else -> "SUPPRESSION_${player.playbackSuppressionReason}"
            }
            val mediaItem = player.currentMediaItem
            // Negative positions are clamped to 0, and an unset duration (C.TIME_UNSET) is
            // reported as 0.
            val positionMs = player.currentPosition.coerceAtLeast(0)
            DiagnosticsStore.updatePlayerSnapshot(
                playbackState = state,
                playWhenReady = player.playWhenReady,
                isPlaying = player.isPlaying,
                positionMs = positionMs,
                bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0),
                durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
                mediaId = mediaItem?.mediaId,
                mimeType = mediaItem?.localConfiguration?.mimeType,
                uri = mediaItem?.localConfiguration?.uri?.toString(),
                suppressionReason = suppressionReason
            )

            // The remote snapshot is refreshed only when the remote target is active and also owns
            // playback. This pattern repeats in the callbacks below.
            if (isCastTargetActive() && castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
                updateLastActiveSnapshotFrom(player)
            } else if (isSonosTargetActive() && sonosCoordinator.ownership == SonosTransferCoordinator.PlaybackTarget.SONOS_REMOTE) {
                updateLastActiveSonosSnapshotFrom(player)
            }
            DebugLogger.log("Player", "playbackState changed: $state (pos=${positionMs}ms)")
            // Reaching READY on local playback re-syncs per-track metadata for the new position
            // and duration.
            if (!isRemoteTargetActive() && playbackState == Player.STATE_READY) {
                syncPerTrackMediaMetadata()
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val player = activePlayer
            val reasonStr = when (reason) {
                Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> "USER_REQUEST"
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> "AUDIO_FOCUS_LOSS"
                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> "AUDIO_BECOMING_NOISY"
                Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> "REMOTE"
                Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> "END_OF_MEDIA_ITEM"
                else -> "REASON_$reason"
            }
            DiagnosticsStore.updatePlayerSnapshot(
                playWhenReady = playWhenReady,
                isPlaying = player.isPlaying,
                positionMs = player.currentPosition.coerceAtLeast(0),
                bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0)
            )
            // Programmatic pauses of the source during a target commit are not local mutations
            if (!isRemoteTargetActive() &&
                !isPausingSourceForCastCommit &&
                !isPausingSourceForSonosCommit
            ) {
                // Staged Cast handling gets the change first, then staged Sonos handling, by
                // short-circuit. Only when neither consumes it does the change count as a local
                // mutation.
                if (!handleStagedCastPlayWhenReadyChanged(playWhenReady) &&
                    !handleStagedSonosPlayWhenReadyChanged(playWhenReady)
                ) {
                    onLocalMutationObserved()
                }
            } else if (isCastTargetActive() && castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
                updateLastActiveSnapshotFrom(player)
            } else if (isSonosTargetActive() && sonosCoordinator.ownership == SonosTransferCoordinator.PlaybackTarget.SONOS_REMOTE) {
                updateLastActiveSonosSnapshotFrom(player)
            }
            DebugLogger.log("Player", "playWhenReady changed: $playWhenReady ($reasonStr)")
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val session = mediaLibrarySession
            if (session != null) {
                // Refreshes the tracklist button for all controllers on every play or pause
                // change.
                session.setCustomLayout(ImmutableList.of(createTracklistButton()))
            }
            val player = activePlayer
            val mediaItem = player.currentMediaItem
            val positionMs = player.currentPosition.coerceAtLeast(0)

            DiagnosticsStore.updatePlayerSnapshot(
                isPlaying = isPlaying,
                positionMs = positionMs,
                bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0),
                durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
            )

            if (isCastTargetActive() && castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
                updateLastActiveSnapshotFrom(player)
            } else if (isSonosTargetActive() && sonosCoordinator.ownership == SonosTransferCoordinator.PlaybackTarget.SONOS_REMOTE) {
                updateLastActiveSonosSnapshotFrom(player)
            }
            DebugLogger.log("Player", "isPlaying changed: $isPlaying (pos=${positionMs}ms, item=${mediaItem?.mediaId})")

            // Saves the queue only on a stop more than 10 s into the item. A pause at 9,999 ms
            // saves nothing. The local save runs on serviceScope, while the server save is called
            // directly.
            if (!isPlaying && mediaItem != null && positionMs > 10_000L) {
                serviceScope.launch {
                    savePlayQueueSnapshot(this@PlaybackService, mediaItem, positionMs)
                }
                savePlayQueueToServer(mediaItem.mediaId, positionMs)
            }

            // Mirror the position into the playback_state preferences
            try {
                val prefs = getSharedPreferences("playback_state", Context.MODE_PRIVATE)
                // The policy weighs the stored albumId, the current media id and the playing state
                // before the stored position may change.
                if (PlaybackPersistencePolicy.canUpdateLocalPosition(
                        albumId = prefs.getString("albumId", "") ?: "",
                        mediaItemId = mediaItem?.mediaId,
                        isPlaying = isPlaying
                    )
                ) {
                    // Position is stored both in seconds and in milliseconds. For example, 65,432
                    // ms becomes positionSeconds 65 and positionMs 65432.
                    prefs.edit()
                        .putLong("positionSeconds", (positionMs / 1000L).coerceAtLeast(0))
                        .putLong("positionMs", positionMs.coerceAtLeast(0))
                        .putBoolean("isPlaying", isPlaying)
                        .putLong("timestamp", System.currentTimeMillis())
                        .apply()
                }
            } catch (e: Exception) {
                DebugLogger.log("Player", "SharedPreferences update failed (${e.javaClass.simpleName})")
            }

            // The per-track metadata ticker runs only during local playback. On any other change
            // it stops, and local playback still gets one final sync.
            if (!isRemoteTargetActive() && isPlaying) {
                syncPerTrackMediaMetadata()
                startPerTrackMetadataTicker()
            } else {
                stopPerTrackMetadataTicker()
                if (!isRemoteTargetActive()) {
                    syncPerTrackMediaMetadata()
                }
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Transitions made by the service itself, either per-track metadata rewrites or
            // controller resyncs, are ignored entirely.
            if (isUpdatingPerTrackMetadata || isResyncingControllerAfterAddFailure) return
            val isPlaylistChanged = reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED
            val incomingMediaId = mediaItem?.mediaId
            val activeAtCallback = activeMediaId
            val incomingIsPerTrackMetadata = mediaItem
                ?.mediaMetadata
                ?.extras
                ?.getBoolean("wl_is_per_track_metadata", false) == true
            // The decision uses the playlist-changed reason, the incoming and active ids and the
            // wl_is_per_track_metadata extra. When it says to ignore, no identity, tracklist or
            // layout state is touched.
            if (shouldIgnoreMetadataOnlyTransition(
                    isPlaylistChanged = isPlaylistChanged,
                    incomingMediaId = incomingMediaId,
                    activeMediaId = activeAtCallback,
                    incomingIsPerTrackMetadata = incomingIsPerTrackMetadata
                )
            ) {
                return
            }
            val session = mediaLibrarySession
            if (session != null) {
                session.setCustomLayout(ImmutableList.of(createTracklistButton()))
            }
            val player = activePlayer
            if (!isRemoteTargetActive()) {
                onLocalMutationObserved()
            }
            // A null item means the playlist is empty. All identity and tracklist state is
            // cleared, the load generation is bumped, the fetch is cancelled and the ticker is
            // stopped.
            if (mediaItem == null) {
                activeMediaId = null
                activeSongId = null
                activeAlbumSongCount = null
                activeBaseMetadata = null
                activeTracklistMediaId = null
                activeTracklistSongId = null
                activeTracklist = null
                lastAppliedMetadataKey = null
                tracklistLoadSeq.incrementAndGet()
                tracklistFetchJob?.cancel()
                tracklistFetchJob = null
                stopPerTrackMetadataTicker()
                return
            }

            val incomingMetadata = mediaItem.mediaMetadata
            // Album and song ids fall back to the media id. An item "abc" without extras gets
            // album id "abc" and song id "abc".
            val mediaAlbumId = incomingMetadata.extras?.getString("albumId") ?: mediaItem.mediaId
            val mediaSongId = incomingMetadata.extras?.getString("songId") ?: mediaItem.mediaId
            val mediaAlbumSongCount = incomingMetadata.extras
                ?.getInt("albumSongCount", -1)
                ?.takeIf { it > 0 }
            currentAlbumId = mediaAlbumId
            activeMediaId = mediaItem.mediaId
            activeSongId = mediaSongId
            activeAlbumSongCount = mediaAlbumSongCount
            val baseMetadata = extractBaseSetMetadata(mediaItem)
            activeBaseMetadata = baseMetadata
            lastAppliedMetadataKey = null

            DiagnosticsStore.updateSelection(
                albumId = mediaAlbumId,
                songId = mediaSongId
            )
            DiagnosticsStore.updatePlayerSnapshot(
                mediaId = mediaItem.mediaId,
                mimeType = mediaItem.localConfiguration?.mimeType,
                uri = mediaItem.localConfiguration?.uri?.toString(),
                positionMs = player.currentPosition.coerceAtLeast(0),
                bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0),
                durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
            )

            // The saved position is not restored while a remote target is active or while
            // switchback suppression names this item.
            val transferInProgress =
                isCastTargetActive() || isSonosTargetActive() || suppressAutoResumeForSwitchbackMediaId == mediaItem.mediaId
            // Suppression is consumed only once local playback sees the item, so it lasts through
            // the remote-to-local handoff.
            if (!isRemoteTargetActive() && suppressAutoResumeForSwitchbackMediaId == mediaItem.mediaId) {
                suppressAutoResumeForSwitchbackMediaId = null
            }
            if (!transferInProgress) {
                val playbackPosition = prefsManager.getPlaybackPosition(mediaItem.mediaId)
                // The saved position is restored only if one exists and playback is still within
                // its first 2 s. Saved 90,000 ms with the current position at 500 ms seeks; with
                // the current position at 3,000 ms it does not.
                if (playbackPosition > 0 && player.currentPosition < 2000L) {
                    player.seekTo(playbackPosition)
                }
            }

            if (isCastTargetActive() && castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
                updateLastActiveSnapshotFrom(player)
            } else if (isSonosTargetActive() && sonosCoordinator.ownership == SonosTransferCoordinator.PlaybackTarget.SONOS_REMOTE) {
                updateLastActiveSonosSnapshotFrom(player)
            }
            DebugLogger.log(
                "Player",
                "MediaItem transitioned: id=${mediaItem.mediaId}, albumId=$mediaAlbumId, title=${Sanitizer.sanitize(baseMetadata.title, 60)}"
            )

            if (!isRemoteTargetActive()) {
                // Keeps the cached tracklist when the policy says it still applies to the incoming
                // item. Otherwise the tracklist is cleared and reloaded for the new item.
                if (!shouldKeepPlaybackServiceTracklist(
                        cachedMediaId = activeTracklistMediaId,
                        cachedSongId = activeTracklistSongId,
                        incomingMediaId = mediaItem.mediaId,
                        incomingSongId = mediaSongId,
                        incomingAlbumId = mediaAlbumId,
                        incomingAlbumSongCount = mediaAlbumSongCount
                    )
                ) {
                    activeTracklist = null
                    activeTracklistMediaId = null
                    activeTracklistSongId = null
                    loadTracklistForActiveItem(
                        mediaItem.mediaId,
                        mediaAlbumId,
                        mediaSongId,
                        mediaAlbumSongCount,
                        baseMetadata
                    )
                } else {
                    syncPerTrackMediaMetadata()
                }
            } else {
                stopPerTrackMetadataTicker()
            }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // A local playlist change counts as a local mutation and returns early, so it never
            // updates a remote snapshot.
            if (!isUpdatingPerTrackMetadata &&
                !isResyncingControllerAfterAddFailure &&
                !isRemoteTargetActive() &&
                reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED
            ) {
                onLocalMutationObserved()
                return
            }
            if (isCastTargetActive() && castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
                val player = activePlayer
                updateLastActiveSnapshotFrom(player)
            } else if (isSonosTargetActive() && sonosCoordinator.ownership == SonosTransferCoordinator.PlaybackTarget.SONOS_REMOTE) {
                val player = activePlayer
                updateLastActiveSonosSnapshotFrom(player)
            }
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Local seeks count as local mutations. Any discontinuity under an owning remote
            // target refreshes its snapshot.
            if (!isRemoteTargetActive() && (
                reason == Player.DISCONTINUITY_REASON_SEEK ||
                reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT
            )) {
                onLocalMutationObserved()
            } else if (isCastTargetActive() && castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
                val player = activePlayer
                updateLastActiveSnapshotFrom(player)
            } else if (isSonosTargetActive() && sonosCoordinator.ownership == SonosTransferCoordinator.PlaybackTarget.SONOS_REMOTE) {
                val player = activePlayer
                updateLastActiveSonosSnapshotFrom(player)
            }
            if (!isRemoteTargetActive()) {
                syncPerTrackMediaMetadata()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            val player = activePlayer
            val code = error.errorCodeName
            DebugLogger.log("Player", "onPlayerError: code=$code")

            DiagnosticsStore.recordPlayerError(
                errorCodeName = code,
                errorMessage = error.message,
                throwable = error
            )
            DiagnosticsStore.updatePlayerSnapshot(
                playbackState = "ERROR",
                isPlaying = false,
                positionMs = player.currentPosition.coerceAtLeast(0),
                bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0)
            )
            // A user-facing error is raised only for remote targets. Local errors go to
            // diagnostics only.
            if (isCastTargetActive()) {
                CastManager.reportError(
                    "Afspelen op Cast-apparaat mislukt ($code)"
                )
            } else if (isSonosTargetActive()) {
                // The Sonos message is the sanitized error text, up to 140 characters, falling
                // back to a generic message with the code when that text is blank.
                val msg = Sanitizer.sanitize(error.message, 140)
                SonosManager.reportError(
                    if (msg.isBlank()) "Afspelen op Sonos-speaker mislukt ($code)" else msg
                )
            }
        }

        override fun onPlayerErrorChanged(error: PlaybackException?) {
            // A null error means the error was cleared, and nothing is recorded.
            if (error == null) return
            DiagnosticsStore.recordPlayerError(
                errorCodeName = error.errorCodeName,
                errorMessage = error.message,
                throwable = error
            )
        }
    }

    private val remoteMediaObserver = object : CastManager.RemoteMediaObserver {
        // Every observer callback hops to the main looper, so coordinator and snapshot state is
        // only touched there.
        override fun onRemoteStatusUpdated(remoteMediaClient: RemoteMediaClient) {
            runOnMainLooper {
                evaluateRemoteStatusUpdate(remoteMediaClient)
            }
        }

        override fun onRemoteMediaError(remoteMediaClient: RemoteMediaClient, error: MediaError) {
            runOnMainLooper {
                // Events arriving before the local player setup are dropped.
                if (!::exoPlayer.isInitialized || !::activePlayer.isInitialized) return@runOnMainLooper

                // Ignore errors reported by a remote client that is no longer the active one
                if (CastManager.remoteMediaClient !== remoteMediaClient) return@runOnMainLooper

                val code = error.type ?: "UNKNOWN"
                val detailedError = error.detailedErrorCode
                val reason = error.reason ?: "UNKNOWN"
                DebugLogger.log("Cast", "Cast MediaError: type=$code, reason=$reason, code=$detailedError")
                val message = if (detailedError != null) {
                    "Afspelen op Cast-apparaat mislukt ($code/$detailedError)"
                } else {
                    "Afspelen op Cast-apparaat mislukt ($code)"
                }
                // The coordinator decides. It may fail the pending load with the message, report
                // the error and switch back locally paused when the device is unavailable, or do
                // nothing.
                when (castCoordinator.onMediaError()) {
                    CastTransferCoordinator.ErrorAction.REJECT_PENDING_LOAD -> {
                        failPendingCastLoad(message)
                    }
                    CastTransferCoordinator.ErrorAction.SWITCHBACK_TO_LOCAL -> {
                        CastManager.reportError(message)
                        transferToLocal(CastTransferPolicy.SwitchbackBehavior.PAUSE_ON_UNAVAILABLE, true)
                    }
                    CastTransferCoordinator.ErrorAction.NO_OP -> Unit
                }
            }
        }

        override fun onRemoteProgressUpdated(remoteMediaClient: RemoteMediaClient, progressMs: Long, durationMs: Long) {
            runOnMainLooper {
                // client identity match
                if (CastManager.remoteMediaClient !== remoteMediaClient) return@runOnMainLooper

                if (isCastTargetActive() && castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
                    // Progress is ignored when negative or when no snapshot exists yet.
                    if (progressMs < 0L) return@runOnMainLooper
                    val currentSnapshot = lastActiveSnapshot ?: return@runOnMainLooper
                    // A 0 report while the receiver is not playing does not overwrite a real
                    // position. A snapshot at 120,000 ms stays at 120,000 ms.
                    if (progressMs == 0L && currentSnapshot.positionMs > 0L && !remoteMediaClient.isPlaying) {
                        return@runOnMainLooper
                    }
                    val activeItem = activePlayer.currentMediaItem
                    val snapshotItem = currentSnapshot.items.getOrNull(currentSnapshot.currentIndex)
                    // Only the position is updated, and only when the snapshot's current item is
                    // the one playing, or when nothing is playing, so progress from a different
                    // item is never recorded against it.
                    if (activeItem == null || activeItem.mediaId == snapshotItem?.mediaId) {
                        lastActiveSnapshot = currentSnapshot.copy(positionMs = progressMs)
                    }
                }
            }
        }

        override fun onBeforeCastSessionEnd(remoteMediaClient: RemoteMediaClient?) {
            runOnMainLooper {
                if (!isCastTargetActive() || castCoordinator.ownership != CastTransferCoordinator.Ownership.CAST_REMOTE) {
                    return@runOnMainLooper
                }
                if (remoteMediaClient == null) return@runOnMainLooper
                // Final position read just before the session ends. A 0 is accepted only while the
                // receiver reports PLAYING; a positive value is always taken.
                val pos = remoteMediaClient.approximateStreamPosition
                val isPlaying = remoteMediaClient.mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PLAYING
                val snapshot = lastActiveSnapshot ?: return@runOnMainLooper
                if (pos > 0L || (pos == 0L && isPlaying)) {
                    lastActiveSnapshot = snapshot.copy(positionMs = pos.coerceAtLeast(0L))
                }
            }
        }

        override fun onCastPlayerChanged(castPlayer: CastPlayer?) {
            runOnMainLooper {
                if (!::exoPlayer.isInitialized || !::activePlayer.isInitialized) return@runOnMainLooper

                // The old pending player's listener is detached when a different player arrives,
                // so stale players no longer trigger target evaluation.
                if (pendingCastTargetPlayer != castPlayer) {
                    detachPendingCastPlayerListener()
                }
                this@PlaybackService.castPlayer = castPlayer
                if (castPlayer != null) {
                    // The adapter is created for a new player and dropped when the player goes
                    // away, which keeps getMediaManager's preference consistent.
                    ensureCastPlaybackAdapter(castPlayer)
                } else {
                    castPlaybackAdapter = null
                }
            }
        }
    }

    /**
     * Any change in the pending Cast player's timeline, state, metadata or item triggers a new
     * check of whether the pending target is ready.
     */
    private val pendingCastPlayerListener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            triggerPendingTargetEvaluation()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            triggerPendingTargetEvaluation()
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            triggerPendingTargetEvaluation()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            triggerPendingTargetEvaluation()
        }
    }

    private val sonosServiceDelegate = object : SonosManager.SonosServiceDelegate {
        override fun onSelectSpeakerRequested(speaker: SonosDiscoveredSpeaker) {
            // Branches in order: service not ready, disconnect in progress, same coordinator
            // already active, another Sonos speaker active, no Cast involvement, and finally
            // teardown of Cast followed by transfer with the Cast queue.
            runOnMainLooper {
                if (!::exoPlayer.isInitialized || !::activePlayer.isInitialized) {
                    // Before player setup the UI is told Sonos is disconnected, so it does not
                    // show a selection that cannot happen.
                    SonosManager.updatePlaybackState(
                        isConnected = false,
                        isPlaying = false,
                        speaker = null
                    )
                    return@runOnMainLooper
                }
                if (sonosOperationGate.isDisconnecting) {
                    DebugLogger.log("Sonos", "Rejecting speaker selection while Sonos disconnect is in progress")
                    SonosManager.reportError("Bezig met loskoppelen van Sonos; probeer zo opnieuw")
                    return@runOnMainLooper
                }
                // The coordinator's active speaker is preferred, falling back to the speaker in
                // the engine's state.
                val targetCoordinator = sonosCoordinator.activeSpeaker
                    ?: (sonosEngine.state.value as SonosPlaybackEngine.SonosEngineState).speaker
                // Compared by coordinatorUuid. Reselecting the active coordinator only republishes
                // state as connected and not playing, with the engine's volume and mute.
                if (isSonosTargetActive() && targetCoordinator?.coordinatorUuid == speaker.coordinatorUuid) {
                    val engineState = sonosEngine.state.value as SonosPlaybackEngine.SonosEngineState
                    SonosManager.updatePlaybackState(
                        isConnected = true,
                        isPlaying = false,
                        speaker = speaker,
                        volume = engineState.volume,
                        isMuted = engineState.isMuted
                    )
                    return@runOnMainLooper
                }

                if (isSonosTargetActive()) {
                    switchSonosToSpeaker(speaker)
                    return@runOnMainLooper
                }

                // With no Cast target, no pending Cast load and no available Cast session, the
                // transfer starts straight from local playback.
                if (!isCastTargetActive() && !castCoordinator.hasPendingLoad() && castPlayer?.isCastSessionAvailable != true) {
                    transferToSonos(speaker)
                    return@runOnMainLooper
                }

                // The merged snapshot is captured before the Cast teardown below, because that
                // teardown clears lastActiveSnapshot. The merge prefers the live Cast capture and
                // falls back to the last known snapshot.
                val mergedSnapshot = if (isCastTargetActive()) {
                    val castSnapshot = (castPlaybackAdapter ?: castPlayer)?.let { player ->
                        captureCastSnapshotForSwitchback(player)
                    }
                    SonosTransferPolicy.mergeCastSnapshotWithFallback(
                        castSnapshot = castSnapshot,
                        lastKnownSnapshot = lastActiveSnapshot
                    )
                } else {
                    null
                }
                // Cast state is reset piece by piece, covering the timeout, pending load, planned
                // queue, staging with local volume, intents, coordinator flags and the transfer
                // job, before the session is ended.
                cancelPendingCastTimeout()
                clearPendingCastLoadState()
                castQueueController.setPlannedCastQueue(null)
                clearCastStagingAndRestoreLocalVolume()
                castIntentController.resetIntents()
                castCoordinator.clearDeferredTransferFlags()
                castCoordinator.clearAbortedRemoteTracking()
                castCoordinator.resetToLocal()
                transferJob?.cancel()
                transferJob = null
                lastActiveSnapshot = null
                CastManager.setCastPlaybackActive(false)
                isSwitchingCastToSonos = true
                try {
                    // The reset is posted rather than done inline, so main-thread tasks already
                    // queued during the session end still see the flag set.
                    CastManager.endSessionForTargetSwitch()
                } finally {
                    mainHandler.post {
                        isSwitchingCastToSonos = false
                    }
                }

                // If Cast still counts as active after the session end, playback moves to the
                // local player with the merged queue loaded but paused. An index of 7 with 5 items
                // is clamped to 4.
                if (isCastTargetActive()) {
                    switchActivePlayer(exoPlayer)
                    if (mergedSnapshot != null && mergedSnapshot.items.isNotEmpty()) {
                        val localItems = mergedSnapshot.items.map { queueItem ->
                            queueItemToMediaItem(queueItem, includeQueueId = false)
                        }
                        exoPlayer.setMediaItems(
                            localItems,
                            mergedSnapshot.currentIndex.coerceIn(0, localItems.lastIndex),
                            mergedSnapshot.positionMs.coerceAtLeast(0)
                        )
                        exoPlayer.prepare()
                        exoPlayer.playWhenReady = false
                    }
                }

                // With a usable queue the transfer is labelled as coming from Cast; otherwise it
                // starts from whatever local playback holds.
                if (mergedSnapshot != null && mergedSnapshot.items.isNotEmpty()) {
                    transferToSonos(
                        speaker,
                        mergedSnapshot,
                        SonosTransferCoordinator.PlaybackTarget.CAST_REMOTE
                    )
                } else {
                    transferToSonos(speaker)
                }
            }
        }

        override fun onDisconnectToPhoneRequested() {
            runOnMainLooper {
                // Unlike a trust revocation, a requested disconnect keeps the playWhenReady state
                // when switching back.
                switchSonosToLocal(
                    switchbackBehavior = CastTransferPolicy.SwitchbackBehavior.PRESERVE_PLAY_WHEN_READY
                )
            }
        }

        override fun onRetryUncertainCleanupRequested() {
            runOnMainLooper {
                // Refuses before the engine and orchestrator exist or after destruction, and
                // always clears the retrying flag so the UI does not stay busy.
                if (isServiceDestroyed || !::sonosEngine.isInitialized || sonosTargetOrchestrator == null) {
                    SonosManager.setUncertainRetrying(false)
                    SonosManager.reportError("Afspeelservice nog niet gereed om Sonos opnieuw te controleren")
                    return@runOnMainLooper
                }
                // With no uncertain remote cleanup left, there is nothing to retry.
                if (!sonosEngine.hasUncertainRemoteCleanup()) {
                    SonosManager.setUncertainRetrying(false)
                    return@runOnMainLooper
                }
                // The gate is acquired without rollback eligibility. Failing to acquire means
                // another Sonos operation holds it.
                val acquired = sonosOperationGate.tryAcquire(
                    kind = SonosOutputOperationGate.OperationKind.RETRY_UNCERTAIN_CLEANUP,
                    rollbackEligible = false
                )
                if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) {
                    SonosManager.setUncertainRetrying(false)
                    SonosManager.reportError("Sonos is bezig met een andere actie; probeer zo opnieuw")
                    return@runOnMainLooper
                }
                val token = acquired.token
                // Stored in sonosDisconnectJob, which onAddMediaItems joins while the gate reports
                // a disconnect. finally clears the retrying flag whether the retry succeeds, fails
                // or is cancelled.
                sonosDisconnectJob = serviceScope.launch {
                    try {
                        sonosTargetOrchestrator?.retryUncertainCleanup(token)
                    } finally {
                        SonosManager.setUncertainRetrying(false)
                    }
                }
            }
        }

        override fun uncertainJournalSnapshot(): Set<SonosPlaybackEngine.RemoteSideEffectRecord> {
            return if (::sonosEngine.isInitialized) {
                // Returns a set copy of the engine's uncertain journals, or an empty set before
                // the engine is initialized.
                sonosEngine.uncertainRemoteJournals().toSet()
            } else {
                emptySet()
            }
        }

        override fun onAcknowledgeUncertainRiskRequested(
            expected: Set<SonosPlaybackEngine.RemoteSideEffectRecord>
        ) {
            runOnMainLooper {
                if (isServiceDestroyed || !::sonosEngine.isInitialized || sonosTargetOrchestrator == null) {
                    SonosManager.setUncertainRetrying(false)
                    SonosManager.reportError("Afspeelservice nog niet gereed voor herstel")
                    return@runOnMainLooper
                }
                // Uses the same gate kind as a retry, so an acknowledgement and a retry cannot run
                // at the same time.
                val acquired = sonosOperationGate.tryAcquire(
                    kind = SonosOutputOperationGate.OperationKind.RETRY_UNCERTAIN_CLEANUP,
                    rollbackEligible = false
                )
                if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) {
                    SonosManager.setUncertainRetrying(false)
                    SonosManager.reportError("Sonos is bezig; probeer opnieuw")
                    return@runOnMainLooper
                }
                sonosDisconnectJob = serviceScope.launch {
                    try {
                        // Passes on the journal set the user saw, so the orchestrator gets the
                        // exact records being acknowledged along with the gate token.
                        sonosTargetOrchestrator?.acknowledgeUncertainRisk(acquired.token, expected)
                    } finally {
                        SonosManager.setUncertainRetrying(false)
                    }
                }
            }
        }

        override fun onSetVolumeRequested(volume0To100: Int) {
            runOnMainLooper {
                if (!isSonosTargetActive()) return@runOnMainLooper
                // Ignored unless Sonos is the active target. The volume is clamped, so 130 becomes
                // 100 and -5 becomes 0.
                sonosPlaybackAdapter?.setDeviceVolume(volume0To100.coerceIn(0, 100), 0)
            }
        }

        override fun onSetMutedRequested(muted: Boolean) {
            runOnMainLooper {
                if (!isSonosTargetActive()) return@runOnMainLooper
                sonosPlaybackAdapter?.setDeviceMuted(muted, 0)
            }
        }

        override fun onTrustedDeviceRemoved(udn: String) {
            runOnMainLooper {
                // A speaker matches when, after uuid prefixes are stripped, its coordinatorUuid or
                // its uuid equals the removed udn ignoring case, and the trust store also ties it
                // to that udn. An empty stripped target matches nothing.
                val rawTarget = SonosTopologySnapshot.stripUuidPrefix(udn)
                fun SonosDiscoveredSpeaker?.matchesRemovedTrustedUdn(): Boolean {
                    if (this == null || rawTarget.isEmpty()) return false
                    val embedded = SonosTopologySnapshot.stripUuidPrefix(coordinatorUuid)
                    val rootUuid = SonosTopologySnapshot.stripUuidPrefix(uuid)
                    return (embedded.equals(rawTarget, ignoreCase = true) ||
                        rootUuid.equals(rawTarget, ignoreCase = true)) &&
                        SonosTrustStore.matchesSpeakerUdn(this, udn)
                }

                // A staged speaker is unstaged and local volume restored. The UI is marked
                // disconnected only if no Sonos target or transfer remains.
                if (sonosCoordinator.stagedSpeakerOnNextQueue.matchesRemovedTrustedUdn()) {
                    sonosCoordinator.clearStagedSpeaker()
                    clearSonosStagingAndRestoreLocalVolume()
                    if (!isSonosTargetActive() && !sonosCoordinator.hasPendingTransfer()) {
                        SonosManager.updatePlaybackState(
                            isConnected = false,
                            isPlaying = false,
                            speaker = null
                        )
                    }
                }

                val pendingTarget = sonosCoordinator.pendingTransfer?.speaker
                // A pending transfer to the removed speaker is aborted. With no active Sonos
                // target, unresolved journals for that speaker also trigger an abort.
                if (pendingTarget.matchesRemovedTrustedUdn()) {
                    abortPendingSonosTransfer(resetIntents = false)
                } else if (!isSonosTargetActive() &&
                    sonosEngine.unresolvedRemoteJournals().any { it.speaker.matchesRemovedTrustedUdn() }
                ) {
                    abortPendingSonosTransfer(resetIntents = false)
                }

                // If the active speaker lost trust, playback returns to the phone, paused when
                // unavailable, with a warning shown.
                if (isSonosTargetActive()) {
                    val active = sonosCoordinator.activeSpeaker
                        ?: (sonosEngine.state.value as SonosPlaybackEngine.SonosEngineState).speaker
                    if (active.matchesRemovedTrustedUdn()) {
                        switchSonosToLocal(
                            switchbackBehavior = CastTransferPolicy.SwitchbackBehavior.PAUSE_ON_UNAVAILABLE,
                            sonosWarning = "Sonos certificaatvertrouwen ingetrokken; overgeschakeld naar deze telefoon"
                        )
                    }
                }
            }
        }
    }
}
