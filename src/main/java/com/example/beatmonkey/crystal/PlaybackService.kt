/*
 * Declares the state of a media library service that can play through a local ExoPlayer, a Cast
 * player or a Sonos adapter. Companion constants fix string IDs and actions, and one audio
 * processor is shared at class level. Instance fields hold the current player and tracklist, Cast
 * and Sonos transfer coordinators, pending-transfer markers, coroutine jobs, cached album lists
 * and sequence counters. Helper objects declared `lateinit` must be assigned before first use.
 */
package com.example.beatmonkey.crystal

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.cast.CastPlayer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastPlaybackAdapter
import com.example.beatmonkey.crystal.cast.CastQueueMutationController
import com.example.beatmonkey.crystal.cast.CastQueueMutationPlanner
import com.example.beatmonkey.crystal.cast.CastRemoteMetadataSync
import com.example.beatmonkey.crystal.cast.CastRemotePlayIntentController
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.CacheManager
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.data.Song
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker
import com.example.beatmonkey.crystal.sonos.SonosEndpointPolicy
import com.example.beatmonkey.crystal.sonos.SonosJournalLeaseLifecycle
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackAdapter
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine.SonosEngineEvent
import com.example.beatmonkey.crystal.sonos.SonosRemotePlayIntentController
import com.example.beatmonkey.crystal.sonos.SonosServiceCommandFence
import com.example.beatmonkey.crystal.sonos.SonosSoapClient
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionHost
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator.CleanupBatchResult
import com.example.beatmonkey.crystal.sonos.SonosTopologySnapshot
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import com.example.beatmonkey.crystal.sonos.SonosTransferPolicy
import com.example.beatmonkey.crystal.sonos.SonosTransportError
import com.example.beatmonkey.crystal.sonos.SonosTransportException
import com.example.beatmonkey.crystal.sonos.SonosTrustStore
import com.example.beatmonkey.crystal.sonos.SonosWriteAheadJournalStore
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.Sanitizer
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@UnstableApi
class PlaybackService : MediaLibraryService() {

    /**
     * Companion members belong to the class, not to any one service instance, so they outlive a
     * destroyed service and are seen by every instance.
     */
    companion object {
        private const val TAG = "PlaybackService"
        const val ACTION_TRACKLIST = "action_tracklist"
        const val ACTION_UPDATE_TRACKLIST_METADATA = "action_update_tracklist_metadata"
        const val ALL_SETS_ID = "all_sets"
        const val DOWNLOADS_ID = "downloads"
        const val FAVORITES_ID = "favorites"
        const val RECENT_SETS_ID = "recent_sets"
        const val ROOT_ID = "root"
        /**
         * Created once, when the companion is first used, and then shared by every
         * `PlaybackService` instance in the process.
         */
        val audioProcessor = ProjectMAudioProcessor()
    }

    @Volatile internal var activeTracklist: TracklistResponse? = null
    private var lastActiveSnapshot: CastTransferPolicy.Snapshot? = null
    internal var lastActiveSonosSnapshot: CastTransferPolicy.Snapshot? = null
    internal lateinit var exoPlayer: ExoPlayer
    internal var castPlayer: CastPlayer? = null
    private var castPlaybackAdapter: CastPlaybackAdapter? = null
    private lateinit var sonosSoapClient: SonosSoapClient
    private var sonosJournalStore: SonosWriteAheadJournalStore? = null
    internal var sonosPlaybackAdapter: SonosPlaybackAdapter? = null
    /**
     * Read without an initialization check inside playerListener callbacks, so those callbacks
     * must only fire after this is assigned. Other handlers guard with
     * ::activePlayer.isInitialized before touching it.
     */
    private lateinit var activePlayer: Player
    private var attachedPendingListenerPlayer: CastPlayer? = null
    private var mediaLibrarySession: MediaLibraryService.MediaLibrarySession? = null
    /**
     * Reading a `lateinit` property before it has been assigned throws
     * `UninitializedPropertyAccessException`. The same holds for the other `lateinit` fields
     * below.
     */
    internal lateinit var prefsManager: PreferencesManager
    /**
     * `SupervisorJob` keeps one failing child coroutine from cancelling its siblings or the scope.
     * `Dispatchers.Main` runs the work on the Android main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * This scope is separate from `serviceScope`, so cancelling one scope leaves the other's
     * coroutines running. Its work runs on the IO thread pool.
     */
    private val lifecycleCleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var isServiceDestroyed: Boolean = false
    /**
     * Each `Job` field is null until a job is stored. A stored job still needs an explicit
     * `cancel()` to stop it.
     */
    private var tracklistFetchJob: kotlinx.coroutines.Job? = null
    private var transferJob: kotlinx.coroutines.Job? = null
    private var sonosTransferJob: kotlinx.coroutines.Job? = null
    private var perTrackTickerJob: kotlinx.coroutines.Job? = null
    private var pendingTimeoutRunnable: Runnable? = null
    private var pendingCastPlan: CastTransferPolicy.TransferPlan? = null
    private var pendingCastTargetPlayer: CastPlayer? = null
    private var isPausingSourceForCastCommit = false
    private var isUpdatingPerTrackMetadata = false
    /**
     * The handler is bound to the main looper, so `Runnable`s posted to it run on the same thread
     * that `serviceScope` dispatches to.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val castCoordinator = CastTransferCoordinator()
    internal val sonosCoordinator = SonosTransferCoordinator()
    internal val sonosOperationGate = SonosOutputOperationGate()
    internal lateinit var sonosEngine: SonosPlaybackEngine
    internal lateinit var sonosTargetOrchestrator: SonosTargetTransactionOrchestrator
    internal lateinit var sonosIntentController: SonosRemotePlayIntentController
    private val stagingVolumePolicy = PlaybackStagingVolumePolicy()
    /**
     * onRelabelled may be invoked off the main thread. Posting keeps the coordinator's
     * failure-play suppression change for that generation on the main thread with the rest of the
     * coordinator state.
     */
    internal val castIntentController = CastRemotePlayIntentController(
        coordinator = castCoordinator,
        isCastBuffering = { castPlayer?.playbackState == Player.STATE_BUFFERING },
        scheduleClearSuppression = { generation ->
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
                stopRemote = false,
                preservePlayWhenReadyIntent = playWhenReady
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
    @Volatile
    internal var cachedRecentAlbums: List<Album> = emptyList()
    @Volatile
    internal var cachedAllAlbums: List<Album> = emptyList()
    /**
     * An `AtomicLong` lets any thread update this counter without a lock. It starts at zero.
     */
    internal val tracklistLoadSeq = AtomicLong(0L)
    private val controllerResyncSeq = AtomicLong(0L)
    /**
     * The flag and the `AtomicLong` beside it are separate fields, so changing one never changes
     * the other.
     */
    @Volatile private var isResyncingControllerAfterAddFailure = false
    @Volatile internal var activeMediaId: String? = null
    @Volatile internal var activeSongId: String? = null
    @Volatile private var activeAlbumSongCount: Int? = null
    @Volatile private var activeBaseMetadata: BaseSetMetadata? = null
    @Volatile internal var currentAlbumId: String? = null
    @Volatile internal var activeTracklistMediaId: String? = null
    @Volatile internal var activeTracklistSongId: String? = null
    internal var lastAppliedMetadataKey: String? = null
    private var suppressAutoResumeForSwitchbackMediaId: String? = null
    private var pendingCastRmc: RemoteMediaClient? = null
    private var sonosMonitorJob: kotlinx.coroutines.Job? = null
    private var sonosUncertainMonitorJob: kotlinx.coroutines.Job? = null
    private var sonosDisconnectJob: kotlinx.coroutines.Job? = null
    private var isSwitchingCastToSonos = false
    internal var isPausingSourceForSonosCommit = false
    /**
     * A `Deferred` completes with a `CleanupBatchResult`. Calling `await()` suspends until that
     * result is ready, and rethrows the exception if the cleanup failed.
     */
    internal var activeSonosCleanupJob: kotlinx.coroutines.Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>? = null
    /**
     * Reused for every tracklist JSON parse in onCustomCommand.
     */
    private val tracklistGson = Gson()
    internal fun isCastTargetActive(): Boolean =
        ::activePlayer.isInitialized && castPlaybackAdapter != null && activePlayer === castPlaybackAdapter


    private val libraryCallback = object : MediaLibrarySession.Callback {
            override fun onConnect(
                session: MediaSession,
                controller: MediaSession.ControllerInfo
            ): MediaSession.ConnectionResult {
                // Starts from the default commands granted by the superclass and extends them
                // below rather than replacing them.
                val result = super.onConnect(session, controller)

                // Update the session status in diagnostics
                DiagnosticsStore.updateSessionStatus(controllerConnected = true)
                DebugLogger.log(PlaybackService.Companion.TAG, "Controller connected: ${controller.packageName}")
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
                DiagnosticsStore.updateSessionStatus(controllerConnected = false)
                DebugLogger.log(PlaybackService.Companion.TAG, "Controller disconnected: ${controller.packageName}")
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
                        Log.d(PlaybackService.Companion.TAG, "Custom action 'action_tracklist' triggered from Android Auto / Controller")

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
                            Log.e(PlaybackService.Companion.TAG, "Failed to launch activity for tracklist (${e.javaClass.simpleName})")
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
                                Log.w(PlaybackService.Companion.TAG, "Failed to parse tracklist metadata update (${e.javaClass.simpleName})")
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
                serviceScope.launch { loadChildren(parentId, future, params) }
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

                // Fall back to looking the id up as a song on the server
                val future = SettableFuture.create<LibraryResult<MediaItem>>()
                serviceScope.launch { loadItem(mediaId, future) }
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
                // The items are handed back resolved to playable stream URIs, but only after any
                // Sonos disconnect and cleanup finish (addMediaItemsCompletion).
                val future = SettableFuture.create<List<MediaItem>>()
                val sonos = isSonosTargetActive()
                val cast = isCastTargetActive()
                val hadLocalPendingCastLoad = castCoordinator.hasPendingLoad()
                // Pending Sonos side effects are aborted (or the running cleanup is awaited) before adding
                val previousSonosCleanup = if (SonosServiceCommandFence.hasPendingSonosSideEffectToAbort(
                    sonos,
                    sonosCoordinator,
                    sonosOperationGate,
                    sonosEngine,
                    sonosTransferJob?.isActive == true
                )) {
                    enqueueAbortPendingSonosTransfer(restorePreviousIntent = false)
                } else activeSonosCleanupJob
                // The disconnect job is joined only while the gate still reports a disconnect.
                val pendingSonosDisconnect = if (sonosOperationGate.isDisconnecting()) sonosDisconnectJob else null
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
                            stopRemote = true,
                            preservePlayWhenReadyIntent = true
                        )
                    }
                }
                // If the awaited cleanup or the resolution fails, the add fails instead of
                // returning the items.
                serviceScope.launch {
                    addMediaItemsCompletion(pendingSonosDisconnect, previousSonosCleanup, mediaItems, cast, sonos, future)
                }
                @Suppress("UNCHECKED_CAST")
                return future as ListenableFuture<MutableList<MediaItem>>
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
                // The server search returns matching albums first, then songs.
                val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
                serviceScope.launch { searchItems(query, future, params) }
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
                streamUri = mediaItem?.localConfiguration?.uri?.toString(),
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
                    persistItemPosition(mediaItem, positionMs)
                }
                savePlayQueueToServer(mediaItem.mediaId, positionMs)
            }

            // Mirror the position into the playback_state preferences
            try {
                val prefs = getSharedPreferences("playback_state", Context.MODE_PRIVATE)
                // The policy weighs the stored albumId, the current media id and the playing state
                // before the stored position may change.
                if (PlaybackPersistencePolicy.canUpdateLocalPosition(
                        savedSelectionId = prefs.getString("albumId", "") ?: "",
                        playerSelectionId = mediaItem?.mediaId,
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
                    isPlaylistChangedReason = isPlaylistChanged,
                    newMediaId = incomingMediaId,
                    currentMediaId = activeAtCallback,
                    isPerTrackMetadataExtra = incomingIsPerTrackMetadata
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
                streamUri = mediaItem.localConfiguration?.uri?.toString(),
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
                        activeTracklistMediaId = activeTracklistMediaId,
                        activeTracklistSongId = activeTracklistSongId,
                        itemMediaId = mediaItem.mediaId,
                        itemSongId = mediaSongId,
                        itemAlbumId = mediaAlbumId,
                        itemAlbumSongCount = mediaAlbumSongCount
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
                        active = false,
                        connecting = false,
                        speaker = null
                    )
                    return@runOnMainLooper
                }
                if (sonosOperationGate.isDisconnecting()) {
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
                        active = true,
                        connecting = false,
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
                        remoteSnapshot = castSnapshot,
                        lastActiveSnapshot = lastActiveSnapshot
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
                            queueItemToMediaItem(queueItem, forCast = false)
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
                    behavior = CastTransferPolicy.SwitchbackBehavior.PRESERVE_PLAY_WHEN_READY
                )
            }
        }

        override fun onRetryUncertainCleanupRequested() {
            runOnMainLooper {
                // Refuses before the engine and orchestrator exist or after destruction, and
                // always clears the retrying flag so the UI does not stay busy.
                if (isServiceDestroyed || !::sonosEngine.isInitialized || !::sonosTargetOrchestrator.isInitialized) {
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
                    RetryUncertainCleanupBlock(this@PlaybackService, token)(this)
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
                if (isServiceDestroyed || !::sonosEngine.isInitialized || !::sonosTargetOrchestrator.isInitialized) {
                    SonosManager.setUncertainRetrying(false)
                    SonosManager.reportError("Afspeelservice nog niet gereed voor herstel")
                    return@runOnMainLooper
                }
                // Uses the same gate kind as a retry, so an acknowledgement and a retry cannot run
                // at the same time.
                val acquired = sonosOperationGate.tryAcquire(
                    kind = SonosOutputOperationGate.OperationKind.RETRY_UNCERTAIN_CLEANUP,
                )
                if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) {
                    SonosManager.setUncertainRetrying(false)
                    SonosManager.reportError("Sonos is bezig; probeer opnieuw")
                    return@runOnMainLooper
                }
                sonosDisconnectJob = serviceScope.launch {
                    // Passes on the journal set the user saw, so the orchestrator gets the exact
                    // records being acknowledged along with the gate token.
                    AcknowledgeUncertainRiskBlock(this@PlaybackService, acquired, expected)(this)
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
                            active = false,
                            connecting = false,
                            speaker = null
                        )
                    }
                }

                val pendingTarget = sonosCoordinator.pendingTransfer?.speaker
                // A pending transfer to the removed speaker is aborted. With no active Sonos
                // target, unresolved journals for that speaker also trigger an abort.
                if (pendingTarget.matchesRemovedTrustedUdn()) {
                    abortPendingSonosTransfer(restorePreviousIntent = false)
                } else if (!isSonosTargetActive() &&
                    sonosEngine.unresolvedRemoteJournals().any { it.speaker.matchesRemovedTrustedUdn() }
                ) {
                    abortPendingSonosTransfer(restorePreviousIntent = false)
                }

                // If the active speaker lost trust, playback returns to the phone, paused when
                // unavailable, with a warning shown.
                if (isSonosTargetActive()) {
                    val active = sonosCoordinator.activeSpeaker
                        ?: (sonosEngine.state.value as SonosPlaybackEngine.SonosEngineState).speaker
                    if (active.matchesRemovedTrustedUdn()) {
                        switchSonosToLocal(
                            behavior = CastTransferPolicy.SwitchbackBehavior.PAUSE_ON_UNAVAILABLE,
                            userWarning = "Sonos certificaatvertrouwen ingetrokken; overgeschakeld naar deze telefoon"
                        )
                    }
                }
            }
        }
    }

    /**
     * Creates the "Tracklist" button for the session's custom layout.
     */
    private fun createTracklistButton(): CommandButton =
        CommandButton.Builder()
            .setDisplayName("Tracklist")
            .setIconResId(android.R.drawable.ic_menu_sort_by_size)
            .setSessionCommand(SessionCommand("action_tracklist", Bundle.EMPTY))
            .setSlots(
                CommandButton.SLOT_BACK_SECONDARY,
                CommandButton.SLOT_FORWARD_SECONDARY,
                CommandButton.SLOT_OVERFLOW
            )
            .setEnabled(true)
            .build()

    /**
     * The steps run in a fixed order: network client, then player, then Sonos components, then
     * Cast callbacks, then the session that wraps the already-chosen activePlayer.
     */
    override fun onCreate() {
        super.onCreate()
        DiagnosticsStore.updateSessionStatus(true, true)
        DebugLogger.log("PlaybackService", "Service created")

        NavidromeClient.init(this)
        prefsManager = PreferencesManager(this)

        val httpDataSourceFactory = OkHttpDataSource.Factory(NavidromeClient.getOkHttpClient())
        val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)
        
        // Reads go to the shared cache first and fall back to the OkHttp-backed upstream when the
        // cache misses.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(CacheManager.getCache(this))
            .setUpstreamDataSourceFactory(dataSourceFactory)

        // The visualizer taps audio through the one processor in the companion object, the same
        // instance the UI reads.
        val renderersFactory = ProjectMRenderersFactory(this, audioProcessor)

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(androidx.media3.common.C.USAGE_MEDIA)
            .build()

        // With handleAudioFocus set to true, ExoPlayer requests and releases audio focus itself.
        // WAKE_MODE_NETWORK keeps CPU and Wi-Fi locks while playing, and every media item loads
        // through the cache factory.
        exoPlayer = ExoPlayer.Builder(this, renderersFactory)
            .setAudioAttributes(audioAttributes, /* handleAudioFocus= */ true)
            .setHandleAudioBecomingNoisy(/* handleAudioBecomingNoisy= */ true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(cacheDataSourceFactory))
            .build()

        // The gate is reset before any Sonos object that shares it is built, so state from an
        // earlier service instance cannot leak in.
        sonosOperationGate.resetForServiceCreate()
        sonosSoapClient = SonosManager.init(this)
        // Placed under noBackupFilesDir so the journal stays out of device backups.
        val persistentJournalDir = File(noBackupFilesDir, "sonos-remote-safety.wal")
        val journalStore = SonosWriteAheadJournalStore(persistentJournalDir)
        sonosJournalStore = journalStore
        // onUrlRefresh asks NavidromeClient for a fresh stream URL for the track id.
        sonosEngine = SonosPlaybackEngine(
            soapClient = sonosSoapClient,
            scope = serviceScope,
            journalStore = journalStore,
            onUrlRefresh = { trackId ->
                NavidromeClient.getStreamUrl(trackId)
            },
            onWarning = { tag, msg -> DebugLogger.log(tag, msg) }
        )
        // The controller shares sonosCoordinator and sonosEngine with the orchestrator created
        // below, so both see the same transfer state.
        sonosIntentController = SonosRemotePlayIntentController(
            coordinator = sonosCoordinator,
            sonosEngine = sonosEngine,
            scope = serviceScope,
            onYield = { revision ->
                // Clear the failure-play suppression on the next main-loop tick
                // instead of inside the current call frame.
                mainHandler.post {
                    if (::sonosIntentController.isInitialized) {
                        sonosIntentController.clearFailurePlaySuppression(revision)
                    }
                }
            }
        )

        // The adapter is created before the orchestrator so that it already exists when the
        // orchestrator's host is built.
        sonosPlaybackAdapter = ensureSonosPlaybackAdapter()
        sonosTargetOrchestrator = SonosTargetTransactionOrchestrator(
            operationGate = sonosOperationGate,
            sonosCoordinator = sonosCoordinator,
            sonosEngine = sonosEngine,
            host = createSonosTargetTransactionHost(),
        )

        // The delegate is attached before the state monitor starts, so any report the monitor
        // triggers has a delegate to reach.
        SonosManager.attachServiceDelegate(sonosServiceDelegate)
        startSonosStateMonitor()

        // Wire up the remote media observer
        CastManager.setRemoteMediaObserver(remoteMediaObserver)

        // Both callbacks hop to the main looper, so they run in order with the Sonos code on
        // serviceScope.
        CastManager.init(
            context = this,
            onCastAvailable = { availableCastPlayer ->
                runOnMainLooper {
                    if (!::exoPlayer.isInitialized || !::activePlayer.isInitialized || isServiceDestroyed) return@runOnMainLooper
                    castPlayer = availableCastPlayer
                    ensureCastPlaybackAdapter(availableCastPlayer)
                    // The player and adapter are stored before this check, so a Cast player that
                    // arrives during a Sonos disconnect is still kept for later use.
                    if (sonosOperationGate.isDisconnecting()) {
                        DebugLogger.log("Cast", "Ignoring onCastAvailable while Sonos disconnect is in progress")
                        return@runOnMainLooper
                    }
                    // Paths are chosen in priority order: a live Sonos target goes through
                    // switchSonosToCast, any pending Sonos work goes through
                    // switchPendingSonosToCast, and only with no Sonos involvement does
                    // transferToCast run.
                    if (isSonosTargetActive()) {
                        switchSonosToCast(availableCastPlayer)
                        return@runOnMainLooper
                    }
                    // A Sonos transfer may still be pending while isSonosTargetActive()
                    // is false; such cases go through the pending-Sonos path.
                    if (SonosServiceCommandFence.hasPendingSonosSideEffectToAbort(
                            false,
                            sonosCoordinator,
                            sonosOperationGate,
                            sonosEngine,
                            sonosTransferJob?.isActive == true,
                        ) ||
                        sonosCoordinator.hasStagedSpeaker() ||
                        activeSonosCleanupJob?.isActive == true
                    ) {
                        switchPendingSonosToCast(availableCastPlayer)
                        return@runOnMainLooper
                    }
                    transferToCast(availableCastPlayer)
                }
            },
            onCastUnavailable = {
                runOnMainLooper {
                    if (!::exoPlayer.isInitialized || !::activePlayer.isInitialized) return@runOnMainLooper
                    // Whenever Sonos owns output or is taking it over, a lost Cast session must
                    // not pull playback back to the local player.
                    if (isSwitchingCastToSonos ||
                        isSonosTargetActive() ||
                        sonosCoordinator.hasPendingTransfer() ||
                        sonosOperationGate.isDisconnecting()
                    ) {
                        return@runOnMainLooper
                    }
                    // Cast session is gone: switch back to local playback, paused.
                    transferToLocal(CastTransferPolicy.SwitchbackBehavior.PAUSE_ON_UNAVAILABLE)
                }
            }
        )

        // This picks up a Cast player that CastManager already holds, because onCastAvailable may
        // not fire for it.
        castPlayer = CastManager.castPlayer
        castPlayer?.let { ensureCastPlaybackAdapter(it) }
        activePlayer = exoPlayer
        // Cast is reported inactive because activePlayer is the local player at this point.
        CastManager.setCastPlaybackActive(false)

        // If a Cast session already exists, mark castCoordinator so the transfer
        // to Cast happens when the next queue lands.
        if (castPlayer?.isCastSessionAvailable == true) {
            castCoordinator.markTransferOnNextQueue()
        }

        val sessionActivityIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // Reuse the running activity instead of stacking a new instance.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The extra is read by MainActivity to open the player screen when the notification or
            // session is tapped.
            putExtra("SHOW_PLAYER", true)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with request code 0.
        val sessionActivityPendingIntent = PendingIntent.getActivity(
            this, 0, sessionActivityIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The session wraps exoPlayer here, since activePlayer is still the local player when this
        // line runs.
        mediaLibrarySession = MediaLibraryService.MediaLibrarySession.Builder(this, activePlayer, libraryCallback)
            .setSessionActivity(sessionActivityPendingIntent)
            .setCustomLayout(ImmutableList.of(createTracklistButton()))
            .build()

        // The listener is attached to the same player the session was built with, and diagnostics
        // are then updated to match it.
        activePlayer.addListener(playerListener)
        updateDiagnosticsForActivePlayer(activePlayer)

        refreshCaches()
    }

    /**
     * Every controller gets the same single session, or null if onCreate has not finished.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibraryService.MediaLibrarySession? {
        return mediaLibrarySession
    }

    override fun onDestroy() {
        // Set before any teardown step, so readers on other threads see the service as destroyed
        // for the whole of the teardown.
        isServiceDestroyed = true
        stopPerTrackMetadataTicker()
        tracklistFetchJob?.cancel()
        tracklistFetchJob = null
        DiagnosticsStore.updateSessionStatus(false, false, false)
        DebugLogger.log("PlaybackService", "Service destroyed")

        sonosOperationGate.invalidateForLifecycle()
        persistSonosSnapshotOnLifecycleCleanup()
        SonosManager.detachServiceDelegate(sonosServiceDelegate)
        SonosManager.updatePlaybackState(false, false, null)
        // Each job and the journal store is copied to a local and its field nulled. The later
        // coroutine then works only on these captured values. Only the transfer job is cancelled
        // here; the disconnect and cleanup jobs are passed on uncancelled.
        val localSonosTransferJob = sonosTransferJob
        sonosTransferJob = null
        localSonosTransferJob?.cancel()
        val localSonosDisconnectJob = sonosDisconnectJob
        sonosDisconnectJob = null
        val localSonosCleanupJob = activeSonosCleanupJob
        activeSonosCleanupJob = null
        val localSonosJournalStore = sonosJournalStore
        sonosJournalStore = null
        // Remote Sonos work may still need cleanup once the service is gone.
        val hadSonosTargetActivity =
            isSonosTargetActive() ||
                localSonosTransferJob != null ||
                localSonosDisconnectJob != null ||
                localSonosCleanupJob != null ||
                (::sonosEngine.isInitialized &&
                    (sonosEngine.hasUnresolvedRemoteJournal() ||
                        sonosEngine.state.value.speaker != null))
        // Cancel Sonos refresh monitors
        sonosMonitorJob?.cancel()
        sonosMonitorJob = null
        sonosUncertainMonitorJob?.cancel()
        sonosUncertainMonitorJob = null
        SonosManager.setUncertainRetrying(false)
        clearSonosStagingAndRestoreLocalVolume()
        // Lateinit guard; without it onDestroy would throw if the controller was never assigned.
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        sonosCoordinator.resetToLocal()
        lastActiveSonosSnapshot = null
        cancelPendingCastTimeout()
        detachPendingCastPlayerListener()
        clearPendingCastLoadState()
        castQueueController.setPlannedCastQueue(null)
        clearCastStagingAndRestoreLocalVolume()
        castIntentController.resetIntents()
        castCoordinator.clearDeferredTransferFlags()
        castCoordinator.clearAbortedRemoteTracking()
        CastManager.setRemoteMediaObserver(null)
        transferJob?.cancel()
        transferJob = null
        // Guard so a service destroyed before activePlayer was assigned does not throw on listener
        // removal.
        if (::activePlayer.isInitialized) {
            activePlayer.removeListener(playerListener)
        }

        // The session is released and cleared before the players it may reference are released.
        mediaLibrarySession?.run {
            release()
            mediaLibrarySession = null
        }
        sonosPlaybackAdapter?.release()
        sonosPlaybackAdapter = null
        if (::exoPlayer.isInitialized) {
            exoPlayer.release()
        }
        CastManager.release()
        castPlaybackAdapter = null
        castPlayer = null
        // The full destroy cleanup runs only when Sonos activity was seen and the orchestrator
        // exists. Both branches close the captured journal store through
        // cancelAndCloseAfterChildren on serviceScope; if the store was null, close is skipped.
        if (hadSonosTargetActivity && ::sonosTargetOrchestrator.isInitialized) {
            lifecycleCleanupScope.launch {
                try {
                    try {
                        sonosTargetOrchestrator.executeLifecycleDestroyCleanup(
                            localSonosTransferJob,
                            localSonosDisconnectJob,
                            localSonosCleanupJob,
                        )
                    } finally {
                        // The inner finally closes the journal even when
                        // executeLifecycleDestroyCleanup throws or is cancelled.
                        SonosJournalLeaseLifecycle.cancelAndCloseAfterChildren(serviceScope) {
                            localSonosJournalStore?.close()
                        }
                    }
                } finally {
                    // The outer finally cancels the cleanup scope even if closing the journal
                    // fails.
                    lifecycleCleanupScope.cancel()
                }
            }
        } else {
            lifecycleCleanupScope.launch {
                try {
                    SonosJournalLeaseLifecycle.cancelAndCloseAfterChildren(serviceScope) {
                        localSonosJournalStore?.close()
                    }
                } finally {
                    lifecycleCleanupScope.cancel()
                }
            }
        }
        // Called after the cleanup coroutine is launched but without waiting for it, so that
        // coroutine may still be running once the service is gone.
        super.onDestroy()
    }

    /**
     * Feeds a receiver status update into the transfer coordinator and acts on its outcome:
     * commit, fail, invalidate or switch back to local playback. Afterwards the Cast adapter's
     * synced metadata and the last-active snapshot are refreshed when Cast is the active target.
     */
    private fun evaluateRemoteStatusUpdate(remoteMediaClient: RemoteMediaClient) {
        // Both players are lateinit, and status can arrive before they are set, so the update is
        // dropped until then.
        if (!::exoPlayer.isInitialized || !::activePlayer.isInitialized) return
        // Status from a client other than the current one is ignored, so a replaced session cannot
        // drive the transfer.
        if (CastManager.remoteMediaClient !== remoteMediaClient) return

        // During a transfer the status is read against the player being loaded rather than the
        // previous castPlayer.
        val targetCastPlayer = pendingCastTargetPlayer ?: castPlayer
        val snapshot = buildReceiverStatusSnapshot(remoteMediaClient, targetCastPlayer)
        // With no pending load and no error-idle state, a late status may belong to an abandoned
        // load and is stopped. If ownership is still LOCAL_EXO, evaluation ends here, leaving
        // local playback untouched.
        if (!castCoordinator.hasPendingLoad() && !snapshot.isErrorIdle) {
            if (castCoordinator.shouldStopOnLateReceiverStatus(
                    snapshot.receiverQueueContentIds,
                    snapshot.isActiveOrPausedState
                )
            ) {
                DebugLogger.log("Cast", "Stopping orphaned remote load after late status update")
                // A failing stop is swallowed; the early return or the evaluation below still
                // follows.
                try {
                    remoteMediaClient.stop()
                } catch (e: Throwable) {
                }
            }
            if (castCoordinator.ownership == CastTransferCoordinator.Ownership.LOCAL_EXO) return
        }

        // Passes elapsedRealtime, which keeps counting in deep sleep and ignores wall-clock
        // changes, so pending-load timeouts stay measurable.
        val outcome = castCoordinator.onReceiverStatus(
            snapshot,
            currentMediaIdsOf(exoPlayer),
            SystemClock.elapsedRealtime()
        )
        when (outcome) {
            is CastTransferCoordinator.StatusOutcome.ReadyToCommit ->
                commitCastOwnership(outcome.pending, remoteMediaClient)
            CastTransferCoordinator.StatusOutcome.PendingLoadFailed -> {
                // Reports 0 when the receiver has no media status.
                val idleReason = remoteMediaClient.mediaStatus?.idleReason ?: 0
                DebugLogger.log("Cast", "Cast pending load failed (idleReason=$idleReason)")
                failPendingCastLoad("Cast-apparaat kon wachtrij niet laden (status $idleReason)")
            }
            CastTransferCoordinator.StatusOutcome.PendingLoadTimedOut -> {
                DebugLogger.log("Cast", "Cast pending load timed out during status update")
                failPendingCastLoad("Cast-apparaat reageert niet op tijd; lokaal afspelen blijft actief")
            }
            CastTransferCoordinator.StatusOutcome.Invalidated -> {
                DebugLogger.log("Cast", "Cast pending load invalidated before commit")
                cleanupPendingCastLoad(null, true, false)
            }
            CastTransferCoordinator.StatusOutcome.ActivePlaybackError -> {
                val idleReason = remoteMediaClient.mediaStatus?.idleReason ?: 0
                DebugLogger.log("Cast", "Cast active playback error (idleReason=$idleReason)")
                CastManager.reportError("Afspelen op Cast-apparaat mislukt (code $idleReason)")
                // Uses PAUSE_ON_UNAVAILABLE with the error flag set, so a failed remote playback
                // hands back to local playback.
                transferToLocal(CastTransferPolicy.SwitchbackBehavior.PAUSE_ON_UNAVAILABLE, isErrorSwitchback = true)
            }
            CastTransferCoordinator.StatusOutcome.AwaitingLoadResult,
            CastTransferCoordinator.StatusOutcome.NoOp -> Unit
        }

        if (isCastTargetActive() && targetCastPlayer != null) {
            // Only an adapter wrapping this exact target receives metadata; an adapter left over
            // from another CastPlayer is skipped.
            val adapter = castPlaybackAdapter?.takeIf { it.wrappedPlayer === targetCastPlayer }
            if (adapter != null) {
                val (mediaId, metadata) = extractFreshRemoteMediaMetadata(remoteMediaClient, targetCastPlayer)
                adapter.updateSyncedMediaMetadata(
                    mediaId,
                    metadata,
                    castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE
                )
            }
        }

        // Only after Cast owns playback does a receiver reporting PLAYING clear an intended pause
        // and refresh the last-active snapshot from the adapter.
        if (isCastTargetActive() && castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
            castIntentController.clearIntendedPauseIfReceiverPlaying(
                remoteMediaClient.mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PLAYING
            )
            updateLastActiveSnapshotFrom(activePlayer)
        }
    }

    private fun extractFreshRemoteMediaMetadata(
        rmc: RemoteMediaClient,
        targetCastPlayer: CastPlayer
    ): Pair<String?, MediaMetadata?> =
        CastRemoteMetadataSync.extractFromClient(rmc, targetCastPlayer) { raw -> Uri.parse(raw) }

    private fun runOnMainLooper(block: () -> Unit) {
        // Runs inline on the main thread. From other threads the block is posted and runs later,
        // after messages already queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * Builds the list by index from 0 to mediaItemCount - 1, so an empty player yields an empty
     * list.
     */
    private fun currentMediaItemsOf(player: Player): List<MediaItem> =
        List(player.mediaItemCount) { player.getMediaItemAt(it) }

    private fun currentMediaIdsOf(player: Player): List<String> =
        List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId }

    private fun ensureCastPlaybackAdapter(player: CastPlayer): CastPlaybackAdapter {
        val current = castPlaybackAdapter
        // Reuses the adapter only when it wraps this very player, not an equal one.
        if (current != null && current.wrappedPlayer === player) return current
        val adapter = CastPlaybackAdapter(player, castQueueController, castIntentController)
        castPlaybackAdapter = adapter
        // If an older adapter was active, the new one takes its place. If ExoPlayer is active, it
        // stays active.
        if (::activePlayer.isInitialized && activePlayer is CastPlaybackAdapter && activePlayer !== adapter) {
            switchActivePlayer(adapter)
        }
        return adapter
    }

    /**
     * Schedule a fresh [evaluateRemoteStatusUpdate] invocation on the main thread.
     *
     * The pending load and its clients are checked again at execution time, so the
     * evaluation is skipped when the pending load, its client or its target changed.
     */
    private fun triggerPendingTargetEvaluation() {
        // If the pending load, client or target is missing, nothing is posted.
        val pendingLoad = castCoordinator.pendingLoad ?: return
        val generation = pendingLoad.generation
        val rmc = pendingCastRmc ?: return
        val target = pendingCastTargetPlayer ?: return

        mainHandler.post {
            if (!::exoPlayer.isInitialized || !::activePlayer.isInitialized) return@post
            val currentPending = castCoordinator.pendingLoad ?: return@post
            // A newer pending load since posting has a different generation, so this stale
            // evaluation is skipped.
            if (currentPending.generation != generation) return@post

            if (pendingCastRmc === rmc && pendingCastTargetPlayer === target) {
                // The pending client must still be the session's current client, matching the
                // check inside evaluateRemoteStatusUpdate.
                if (CastManager.remoteMediaClient !== rmc) return@post

                evaluateRemoteStatusUpdate(rmc)
            }
        }
    }

    private fun attachPendingCastPlayerListener(targetCastPlayer: CastPlayer) {
        // Attaching to the same player twice is a no-op. Otherwise the previous player is detached
        // first, so listeners never stack.
        if (attachedPendingListenerPlayer === targetCastPlayer) return
        detachPendingCastPlayerListener()
        targetCastPlayer.addListener(pendingCastPlayerListener)
        attachedPendingListenerPlayer = targetCastPlayer
    }

    private fun detachPendingCastPlayerListener() {
        attachedPendingListenerPlayer?.removeListener(pendingCastPlayerListener)
        attachedPendingListenerPlayer = null
    }

    /**
     * Hands the staging volume policy the callbacks to silence and pause the local
     * player when a Cast load begins.
     */
    internal fun beginStagingCastEmptyQueue() {
        // When ExoPlayer is not yet initialised, playWhenReady short-circuits to false without
        // touching the lateinit field.
        val isExoAvailable = ::exoPlayer.isInitialized
        stagingVolumePolicy.beginCastStaging(
            canControlLocalPlayer = isExoAvailable,
            isLocalPlayWhenReady = isExoAvailable && exoPlayer.playWhenReady,
            muteLocalVolume = { exoPlayer.volume = 0f },
            pauseLocalPlayer = {
                isPausingSourceForCastCommit = true
                try {
                    exoPlayer.pause()
                } finally {
                    isPausingSourceForCastCommit = false
                }
            },
        )
    }

    /**
     * Lets the staging volume policy react to a play-when-ready change while staging;
     * returns whether the policy handled the change.
     */
    private fun handleStagedCastPlayWhenReadyChanged(playWhenReady: Boolean): Boolean {
        // False when there is no castPlayer or its session is unavailable.
        val castCommandMayCommit = castPlayer?.isCastSessionAvailable == true
        return stagingVolumePolicy.handleCastPlayWhenReadyChanged(
            playWhenReady = playWhenReady,
            isCastSessionAvailable = castCommandMayCommit,
            pauseLocalPlayer = {
                isPausingSourceForCastCommit = true
                try {
                    exoPlayer.pause()
                } finally {
                    isPausingSourceForCastCommit = false
                }
            },
            restoreLocalVolume = {
                if (::exoPlayer.isInitialized) exoPlayer.volume = 1f
            },
        )
    }

    internal fun clearCastStagingAndRestoreLocalVolume() {
        stagingVolumePolicy.clearCastStaging {
            if (::exoPlayer.isInitialized) exoPlayer.volume = 1f
        }
    }

    /**
     * Extract remote content IDs (and whether there is any real receiver state)
     * from the live Cast status. Reads only; does not mutate anything.
     */
    private fun extractRemoteContentIds(rmc: RemoteMediaClient): Pair<List<String>, Boolean> {
        val status = rmc.mediaStatus
        val queue = status?.queueItems ?: emptyList()
        // Blank or missing content IDs are dropped. For example, queue IDs "a" and "" give ["a"].
        val ids = queue
            .mapNotNull { it.media?.contentId?.takeIf { id -> id.isNotBlank() } }
        // With no usable queue IDs, falls back to the single current item. For example, an empty
        // queue with mediaInfo "b" gives ["b"], and no mediaInfo gives an empty list.
        val idsOrSingle = if (ids.isNotEmpty()) ids else listOfNotNull(
            status?.mediaInfo?.contentId?.takeIf { it.isNotBlank() }
        )
        // Real state needs a status that is neither IDLE nor UNKNOWN and carries either media info
        // or a non-empty queue. A null status always yields false.
        val hasState = status != null &&
            status.playerState != MediaStatus.PLAYER_STATE_IDLE &&
            status.playerState != MediaStatus.PLAYER_STATE_UNKNOWN &&
            (status.mediaInfo != null || status.queueItemCount > 0)
        return idsOrSingle to hasState
    }

    /**
     * Merges what the receiver reports (queue, current item, player state) with the queue planned
     * on the local CastPlayer timeline into one snapshot for CastTransferCoordinator.
     */
    private fun buildReceiverStatusSnapshot(
        rmc: RemoteMediaClient,
        targetCastPlayer: CastPlayer?
    ): CastTransferCoordinator.ReceiverStatusSnapshot {
        val mediaStatus = rmc.mediaStatus
        // With no media status the state is UNKNOWN, so the snapshot is neither idle-error nor
        // active.
        val playerState = mediaStatus?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN
        val isIdleError = playerState == MediaStatus.PLAYER_STATE_IDLE &&
            mediaStatus?.idleReason == MediaStatus.IDLE_REASON_ERROR
        val isActiveState = playerState == MediaStatus.PLAYER_STATE_PLAYING ||
            playerState == MediaStatus.PLAYER_STATE_PAUSED ||
            playerState == MediaStatus.PLAYER_STATE_BUFFERING
        val receiverQueueItems = mediaStatus?.queueItems ?: emptyList()
        // Items without media map to an empty string, so the id list keeps the length and order of
        // the receiver queue.
        val receiverQueueIds = receiverQueueItems.map { it.media?.contentId ?: "" }
        val receiverItemId = mediaStatus?.currentItemId
        val receiverCurrentQueueItem = if (receiverItemId != null) {
            receiverQueueItems.firstOrNull { it.itemId == receiverItemId }
        } else null
        val currentMedia = CastRemoteMetadataSync.selectPreferredMedia(
            receiverCurrentQueueItem?.media,
            mediaStatus?.mediaInfo
        )
        val receiverContentId = currentMedia?.contentId
        // indexOfFirst gives -1 when nothing matches, and takeIf turns that into null; with item
        // ids [5, 7, 9], current id 7 yields 1 and current id 12 yields null.
        val receiverCurrentItemIndex = if (receiverItemId != null) {
            receiverQueueItems.indexOfFirst { it.itemId == receiverItemId }
                .takeIf { it >= 0 }
        } else null
        val receiverCurrentMetadata = currentMedia?.metadata
        // The value comes from the KEY_TITLE metadata entry and is null when that key is absent.
        val receiverCurrentProviderUri = receiverCurrentMetadata
            ?.takeIf { it.containsKey(com.google.android.gms.cast.MediaMetadata.KEY_TITLE) }
            ?.getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE)
        // Planned ids are read from every window of the target's timeline in window order; they
        // are empty when there is no target or the timeline is empty.
        val plannedQueueIds = if (targetCastPlayer != null) {
            val timeline = targetCastPlayer.currentTimeline
            if (timeline.isEmpty) emptyList()
            else {
                val ids = mutableListOf<String>()
                val window = Timeline.Window()
                for (i in 0 until timeline.windowCount) {
                    ids.add(timeline.getWindow(i, window).mediaItem.mediaId)
                }
                ids
            }
        } else emptyList()
        val currentMediaItem = targetCastPlayer?.currentMediaItem
        // Falls back to -1 when there is no target, while the receiver index above uses null.
        val localPlannedCurrentIndex = targetCastPlayer?.currentMediaItemIndex ?: -1
        val localPlannedCurrentContentId = currentMediaItem?.mediaId
        val localPlannedCurrentProviderUri = currentMediaItem?.mediaMetadata?.title?.toString()
        // Identity comparison: a client from an earlier session, or any client other than
        // CastManager's current one, means the receiver does not own the queue.
        val receiverOwnsQueue = targetCastPlayer != null &&
                           targetCastPlayer.isCastSessionAvailable &&
                           CastManager.remoteMediaClient === rmc
        return CastTransferCoordinator.ReceiverStatusSnapshot(
            receiverOwnsQueue,
            isIdleError,
            isActiveState,
            receiverQueueIds,
            receiverContentId,
            receiverCurrentItemIndex,
            receiverCurrentProviderUri,
            plannedQueueIds,
            localPlannedCurrentIndex,
            localPlannedCurrentContentId,
            localPlannedCurrentProviderUri
        )
    }

    /**
     * Centralized invalidation for any local player mutation.
     * Cancels staged Cast and Sonos loads on local activity.
     */
    private fun onLocalMutationObserved() {
        // Cast Staged Load Invalidation
        val hadPendingLoad = castCoordinator.hasPendingLoad()
        // hadPendingLoad is read before this notification, so the check below reflects the load
        // that existed when the mutation happened.
        castCoordinator.onLocalStateMutated()
        if (hadPendingLoad) {
            DebugLogger.log("Cast", "Invalidated pending Cast load due to local player mutation")
            cleanupPendingCastLoad()

            // Re-start the Cast transfer if local items remain and a Cast session is available
            if (!isRemoteTargetActive() && !castCoordinator.hasInFlightAddMediaItems()) {
                if (exoPlayer.mediaItemCount > 0 &&
                    castPlayer?.isCastSessionAvailable == true) {
                    // The conditions are checked again inside the posted block because a transfer,
                    // load or session change may happen before it runs.
                    mainHandler.post {
                        if (!isRemoteTargetActive() &&
                            !castCoordinator.hasPendingLoad() &&
                            !castCoordinator.hasInFlightAddMediaItems() &&
                            exoPlayer.mediaItemCount > 0 &&
                            castPlayer?.isCastSessionAvailable == true) {
                            // The non-null assertion holds because the isCastSessionAvailable ==
                            // true check above is false when castPlayer is null.
                            transferToCast(castPlayer!!)
                        }
                    }
                }
            }
        }

        // Sonos Staged Load Invalidation
        val isSonosActive = SonosServiceCommandFence.hasPendingSonosSideEffectToAbort(
            isSonosTargetActive(),
            sonosCoordinator,
            sonosOperationGate,
            sonosEngine,
            sonosTransferJob?.isActive == true
        )
        if (isSonosActive) {
            // The speaker is captured before the abort and coordinator reset; the pending
            // transfer's speaker wins, and the speaker staged on the next queue is the fallback.
            val atomicSpeaker = sonosCoordinator.pendingTransfer?.speaker
                ?: sonosCoordinator.stagedSpeakerOnNextQueue
            DebugLogger.log("Sonos", "Invalidated pending Sonos transfer due to local player mutation")
            // The returned job is passed on to afterSonosCleanup.
            val abortJob = enqueueAbortPendingSonosTransfer(restorePreviousIntent = false)
            sonosCoordinator.onLocalStateMutated()
            if (!isRemoteTargetActive() && !sonosOperationGate.isDisconnecting() && !sonosCoordinator.hasInFlightAddMediaItems()) {
                if (exoPlayer.mediaItemCount > 0 && atomicSpeaker != null) {
                    serviceScope.launch {
                        afterSonosCleanup(abortJob, atomicSpeaker)
                    }
                }
            }
        } else {
            // The coordinator is notified on both branches; on the active branch that happens
            // after the abort has been enqueued.
            sonosCoordinator.onLocalStateMutated()
        }
    }

    private fun cancelPendingCastTimeout() {
        pendingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingTimeoutRunnable = null
    }

    private fun clearPendingCastLoadState() {
        // The listener is detached while the pending target player is still referenced, and only
        // then are the fields nulled.
        detachPendingCastPlayerListener()
        pendingCastPlan = null
        pendingCastTargetPlayer = null
        pendingCastRmc = null
    }

    /**
     * With its defaults, this stops the remote, leaves local playback alone, drops the planned
     * Cast queue and resets the play-when-ready intent.
     */
    private fun cleanupPendingCastLoad(
        userErrorMessage: String? = null,
        stopRemote: Boolean = true,
        pauseLocalExo: Boolean = false,
        preservePlannedQueue: Boolean = false,
        preservePlayWhenReadyIntent: Boolean = false
    ) {
        cancelPendingCastTimeout()
        // The client and target are captured before clearPendingCastLoadState nulls them; the
        // target falls back to castPlayer.
        val capturedRmc = pendingCastRmc
        val targetCastPlayer = pendingCastTargetPlayer ?: castPlayer
        
        castCoordinator.abortPendingLoad()
        // A remote stop needs the target returned here, and it is null when there was no remote
        // cleanup to consume.
        val consumedTarget = castCoordinator.consumePendingRemoteCleanup()
        
        clearPendingCastLoadState()
        if (!preservePlannedQueue) castQueueController.setPlannedCastQueue(null)
        
        castIntentController.resetIntents(preservePlayWhenReadyIntent)
        
        // Whether the remote Cast session still owns playback
        val shouldStopRemote = castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE && 
                               targetCastPlayer?.isCastSessionAvailable == true &&
                               CastManager.remoteMediaClient !== null
        // The remote is stopped only when every condition holds: stopping is allowed, a client was
        // captured, a target was consumed, and the session is available.
        if (stopRemote && capturedRmc != null && consumedTarget != null && targetCastPlayer?.isCastSessionAvailable == true) {
            // The identity check limits stop() to the client captured for this load, never a
            // client from a newer session.
            if (CastManager.remoteMediaClient === capturedRmc) {
                val (ids, active) = extractRemoteContentIds(capturedRmc)
                if (castCoordinator.shouldStopRemoteOnCleanup(consumedTarget, ids, active)) {
                    // Errors from stop() are swallowed so the remaining cleanup steps still run.
                    try { capturedRmc.stop() } catch (e: Throwable) {}
                }
            }
        } else if (!stopRemote) {
            // No remote allowed: prevent dangling remote reconciliation work
            castCoordinator.clearAbortedRemoteTracking()
        }

        // Preserve playing session state if remote is still alive
        if (!shouldStopRemote) {
            CastManager.setCastPlaybackActive(false)
        }
        
        // An error is reported only when the caller supplies a message.
        if (userErrorMessage != null) CastManager.reportError(userErrorMessage)

        clearCastStagingAndRestoreLocalVolume()
        
        // Preserve Exo path if remote is alive or caller disables pauseLocalExo
        if (pauseLocalExo && !shouldStopRemote && ::exoPlayer.isInitialized) {
            if (isCastTargetActive()) switchActivePlayer(exoPlayer)
            exoPlayer.playWhenReady = false
            updateDiagnosticsForActivePlayer(exoPlayer)
        }
    }

    /**
     * Cleans up with a remote stop and a local pause, then arms play suppression only if ownership
     * is still CAST_REMOTE afterwards.
     */
    private fun failPendingCastLoad(userMessage: String) {
        cleanupPendingCastLoad(userErrorMessage = userMessage, stopRemote = true, pauseLocalExo = true)
        if (castCoordinator.ownership == CastTransferCoordinator.Ownership.CAST_REMOTE) {
            castIntentController.armBoundedFailurePlaySuppression()
        }
    }

    /**
     * Must run on the main looper and accepts no raw CastPlayer; switching to the current player
     * only resyncs the session.
     */
    private fun switchActivePlayer(newPlayer: Player) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "switchActivePlayer must run on Main looper" }
        require(newPlayer !is CastPlayer) { "Raw CastPlayer must never be exposed as activePlayer or MediaLibrarySession player" }
        val oldPlayer = activePlayer
        // On this path the listener stays untouched, so it never gets registered twice on the same
        // player.
        if (oldPlayer === newPlayer) {
            val session = mediaLibrarySession
            if (session != null && session.player !== newPlayer) {
                session.player = newPlayer
            }
            return
        }
        // Stop per-track metadata ticker unless switching to the local ExoPlayer
        if (newPlayer !== exoPlayer) {
            stopPerTrackMetadataTicker()
        }
        // The listener is removed from the old player before it is added to the new one, so only
        // the active player delivers events.
        oldPlayer.removeListener(playerListener)
        activePlayer = newPlayer
        newPlayer.addListener(playerListener)
        val callbackSession = mediaLibrarySession
        if (callbackSession != null) callbackSession.player = newPlayer
        val session = mediaLibrarySession
        if (session != null) {
            // The custom layout with the tracklist button is set again after every actual switch.
            session.setCustomLayout(ImmutableList.of(createTracklistButton()))
        }
    }

    // Moves local playback to the Cast device, or defers the transfer while media items are still being resolved.
    internal fun transferToCast(targetCastPlayer: CastPlayer) {
        // While media items are still being added, the transfer is only marked as deferred. It
        // returns without touching any pending load state.
        if (castCoordinator.hasInFlightAddMediaItems()) {
            castCoordinator.markTransferDeferredAfterAdd()
            DebugLogger.log("Cast", "Deferring Cast transfer while media resolution is in flight")
            return
        }

        // Null when there is no remote client; a null client sends the method to the else branch.
        val rmc = CastManager.remoteMediaClient

        if (targetCastPlayer.isCastSessionAvailable && rmc != null) {
            // The queue counts as empty when it has no items, or when the player is idle and has
            // no current item.
            if (exoPlayer.mediaItemCount == 0 ||
                (exoPlayer.playbackState == Player.STATE_IDLE && exoPlayer.currentMediaItem == null)) {
                // Lege queue: geen queueLoad, exoPlayer blijft gecommit.
                clearCastStagingAndRestoreLocalVolume()
                // Nothing is sent to the receiver. The coordinator is marked through
                // markTransferOnNextQueue, and Cast playback is flagged inactive.
                castCoordinator.markTransferOnNextQueue()
                CastManager.setCastPlaybackActive(false)
                updateDiagnosticsForActivePlayer(activePlayer)
                DebugLogger.log("Cast", "Cast session available with empty local queue; keeping ExoPlayer committed")
                return
            }
            // Play intent consumed from the staging policy for this transfer.
            val intentionalTransfer = stagingVolumePolicy.consumeCastPlayWhenReadyForTransfer()

            // Wis vorige vertraagde overdrachtsstatus voordat u opnieuw probeert.
            castCoordinator.clearDeferredTransferFlags()

            // Als een eerdere transfer nog actief is (pending load, pending plan of asynchroon werk),
            // schoon het op voordat een nieuwe transfer start.
            if (pendingCastRmc != null || pendingCastPlan != null || castCoordinator.hasPendingLoad()) {
                // An earlier load is still pending, so it is torn down with no error message.
                // replaceRemoteQueueOnCast makes the same call with the same arguments.
                cleanupPendingCastLoad(null, true, false)
            } else {
                // Nothing is pending, so only a leftover timeout is cancelled and the pending
                // fields are reset.
                cancelPendingCastTimeout()
                clearPendingCastLoadState()
            }

            // This generation tags the registered load, the timeout runnable and the result
            // handler, which ties each of them to this transfer.
            val generation = castCoordinator.beginAsyncTransfer()

            // Cancelled only after the new generation has begun.
            transferJob?.cancel()
            suppressAutoResumeForSwitchbackMediaId = null
            CastManager.clearError()

            val intendedSnapshot = captureSnapshot(exoPlayer)
            // Example: the transfer came from a play intent while ExoPlayer was paused.
            // intentionalTransfer is true and playWhenReady is false, so the copy sets
            // playWhenReady to true. Any other case uses the snapshot unchanged.
            val snapshot = if (intentionalTransfer && !intendedSnapshot.playWhenReady) {
                intendedSnapshot.copy(playWhenReady = true)
            } else {
                intendedSnapshot
            }
            // The snapshot and these ids are captured before the launch, so they describe the
            // local queue at the moment of the request.
            val baselineIds = snapshot.items.map { it.mediaId }

            // Asynchroon werk uitkoppelen
            transferJob = serviceScope.launch {
                runTransferToCast(
                    snapshot, generation, targetCastPlayer, baselineIds,
                    intentionalTransfer
                )
            }
        } else {
            // There is no session or no client. Staging is undone and Cast playback is marked
            // inactive, while pending load state is left alone.
            clearCastStagingAndRestoreLocalVolume()
            CastManager.setCastPlaybackActive(false)
        }
    }

    /**
     * Replaces the queue on the connected Cast device with the given items.
     */
    private fun replaceRemoteQueueOnCast(
        mediaItems: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ) {
        val currentCastPlayer = castPlayer
        val rmc = CastManager.remoteMediaClient

        // This check and the next one return before any pending state is cleared, so a load that
        // is already in flight stays untouched.
        if (currentCastPlayer == null || !currentCastPlayer.isCastSessionAvailable || rmc == null) {
            castQueueController.setPlannedCastQueue(null)
            castIntentController.armBoundedFailurePlaySuppression()
            CastManager.reportError("Cast-sessie niet beschikbaar")
            return
        }

        val items = mediaItems.map { mediaItemToQueueItem(it) }
        // The load is refused when the list is empty or when CastTransferPolicy flags any item as
        // local-only.
        if (items.isEmpty() || CastTransferPolicy.hasLocalOnlyCastItem(items)) {
            castQueueController.setPlannedCastQueue(null)
            castIntentController.armBoundedFailurePlaySuppression()
            CastManager.reportError("Track kan niet op Cast-apparaat worden afgespeeld")
            return
        }

        // The adapter's playWhenReady is null when there is no adapter; the CastPlayer's value is
        // passed as well.
        val intendedPlayWhenReady = castIntentController.resolveIntendedPlayWhenReadyForReplace(
            castPlaybackAdapter?.playWhenReady,
            currentCastPlayer.playWhenReady,
        )

        // Replace any in-flight pending load.
        if (pendingCastRmc != null || pendingCastPlan != null || castCoordinator.hasPendingLoad()) {
            cleanupPendingCastLoad(null, true, false)
        } else {
            cancelPendingCastTimeout()
            clearPendingCastLoadState()
        }
        transferJob?.cancel()
        CastManager.clearError()

        val generation = castCoordinator.beginAsyncTransfer()
        // items is not empty here, so lastIndex is at least 0. With 3 items, a startIndex of 7
        // becomes 2 and -1 becomes 0; a negative position becomes 0.
        val plan = CastTransferPolicy.TransferPlan(
            target = CastTransferPolicy.Target.CAST_REMOTE,
            items = items,
            startIndex = startIndex.coerceIn(0, items.lastIndex),
            positionMs = startPositionMs.coerceAtLeast(0L),
            playWhenReady = intendedPlayWhenReady,
            generation = generation,
        )

        // The caller's original items are passed through so the planned queue keeps them rather
        // than the converted copies.
        executeCastQueueLoad(
            generation = generation,
            targetCastPlayer = currentCastPlayer,
            liveRmc = rmc,
            plan = plan,
            loadKind = CastTransferCoordinator.LoadKind.REPLACE_REMOTE_QUEUE,
            sourceMediaItems = mediaItems,
        )
    }

    /**
     * Shared final step of both load paths. It converts the plan, pauses the source if asked,
     * registers the pending load, arms the timeout and sends queueLoad. Every early exit restores
     * local volume and clears the planned queue.
     */
    internal fun executeCastQueueLoad(
        generation: Long,
        targetCastPlayer: CastPlayer,
        liveRmc: RemoteMediaClient,
        plan: CastTransferPolicy.TransferPlan,
        loadKind: CastTransferCoordinator.LoadKind,
        sourceMediaItems: List<MediaItem>? = null,
    ) {
        // Plan items are converted back to MediaItems for Cast and then to MediaQueueItems; a null
        // or empty result stops the load.
        val castMediaItems = plan.items.map { queueItemToMediaItem(it, forCast = true) }
        val mediaQueueItems = CastManager.toMediaQueueItems(castMediaItems, false)
        if (mediaQueueItems.isNullOrEmpty()) {
            clearCastStagingAndRestoreLocalVolume()
            castQueueController.setPlannedCastQueue(null)
            // A failed transfer resets intents and marks Cast inactive, while a failed replace
            // only arms bounded play suppression.
            if (loadKind == CastTransferCoordinator.LoadKind.TRANSFER_TO_CAST) {
                castIntentController.resetIntents()
                CastManager.setCastPlaybackActive(false)
            } else {
                castIntentController.armBoundedFailurePlaySuppression()
            }
            CastManager.reportError("Kon wachtrij niet voorbereiden voor Cast-apparaat")
            return
        }

        // Pauzeer ExoPlayer synchroon voordat queueLoad wordt verstuurd, als het plan daarom vraagt.
        if (plan.pauseSourceBeforeLoad) {
            // The flag is reset in finally, so it is false again even if pause throws.
            isPausingSourceForCastCommit = true
            try {
                exoPlayer.pause()
            } finally {
                isPausingSourceForCastCommit = false
            }
        }

        // Lees de huidige remote wachtrij voordat de hangende load wordt geregistreerd.
        val itemIds = plan.items.map { it.mediaId }
        // The remote queue is read before registration. replaceExisting is true only when the
        // pair's second value is true and its ids differ from the plan. For example, a remote [a,
        // b] with a plan of [a, b] gives false, but a plan of [a, c] gives true.
        val previousRemoteIds = extractRemoteContentIds(liveRmc)
        val replaceExisting = previousRemoteIds.second &&
            previousRemoteIds.first != itemIds
        // Null when startIndex is out of range or the title is blank.
        val targetTitle = plan.items.getOrNull(plan.startIndex)?.title?.takeIf { it.isNotBlank() }

        // The coordinator can refuse the registration; in that case no pending field has been
        // written yet.
        val registered = castCoordinator.registerPendingLoad(
            expectedGeneration = generation,
            baselineMediaIds = itemIds,
            baselineMutationVersion = castCoordinator.localMutationVersion,
            startIndex = plan.startIndex,
            positionMs = plan.positionMs,
            playWhenReady = plan.playWhenReady,
            nowMs = SystemClock.elapsedRealtime(),
            expectedTitle = targetTitle,
            hadForeignRemoteMedia = replaceExisting,
            loadKind = loadKind,
        )
        // On refusal a replace load arms suppression, while a transfer resets its intents.
        if (!registered) {
            clearCastStagingAndRestoreLocalVolume()
            castQueueController.setPlannedCastQueue(null)
            if (loadKind == CastTransferCoordinator.LoadKind.REPLACE_REMOTE_QUEUE) {
                castIntentController.armBoundedFailurePlaySuppression()
            } else {
                castIntentController.resetIntents()
            }
            DebugLogger.log("Cast", "Could not register pending Cast load due to concurrent state change")
            return
        }
        // From here on, the plan, planned queue, target player and client all describe the same
        // registered load.
        pendingCastPlan = plan
        castQueueController.setPlannedCastQueue(
            CastQueueMutationPlanner.QueueState(
                items = sourceMediaItems?.toList() ?: castMediaItems,
                currentIndex = plan.startIndex,
                positionMs = plan.positionMs,
            )
        )

        pendingCastTargetPlayer = targetCastPlayer
        pendingCastRmc = liveRmc

        // The listener is attached only after the pending target player is recorded.
        attachPendingCastPlayerListener(targetCastPlayer)

        // Bounded timeout: fail the load when the Cast device does not answer within 15 s.
        val service = this
        // onTimeout decides whether the expiry still applies to this generation, so a stale
        // timeout does nothing.
        val timeout = Runnable {
            if (service.castCoordinator.onTimeout(generation, SystemClock.elapsedRealtime())) {
                DebugLogger.log("Cast", "Cast queueLoad bounded timeout expired (gen=$generation)")
                service.failPendingCastLoad("Cast-apparaat reageert niet op tijd; lokaal afspelen blijft actief")
            }
        }
        pendingTimeoutRunnable = timeout
        mainHandler.postDelayed(timeout, 15_000L)

        // A replace load takes the repeat mode from the Cast side, while a transfer takes it from
        // ExoPlayer, whose queue is being moved.
        val repeatModePlayer: Player = if (loadKind == CastTransferCoordinator.LoadKind.REPLACE_REMOTE_QUEUE) {
            castPlaybackAdapter ?: targetCastPlayer
        } else {
            exoPlayer
        }

        try {
            // The result is passed to runOnMainLooper, so handleCastQueueLoadResult runs on the
            // main looper together with the rest of the pending state.
            liveRmc.queueLoad(
                mediaQueueItems,
                plan.startIndex,
                mapRepeatModeToCast(repeatModePlayer.repeatMode),
                plan.positionMs,
                null,
            ).setResultCallback(
                ResultCallback { result ->
                    runOnMainLooper { handleCastQueueLoadResult(generation, liveRmc, result) }
                }
            )
            DebugLogger.log(
                "Cast",
                "Sent queueLoad to Cast ($loadKind): items=${mediaQueueItems.size}, startIndex=${plan.startIndex}, pos=${plan.positionMs}ms, intentPlayWhenReady=${plan.playWhenReady}, initialAutoplay=false",
            )
        } catch (e: Throwable) {
            // If queueLoad throws, the pending load is undone here. A transfer resets the
            // coordinator to local, while a replace reports a media error and arms play
            // suppression.
            DebugLogger.log("Cast", "queueLoad threw synchronously (${e::class.java.simpleName})")
            if (loadKind == CastTransferCoordinator.LoadKind.TRANSFER_TO_CAST) {
                castCoordinator.resetToLocal()
                cleanupPendingCastLoad("Kon wachtrij niet naar Cast-apparaat sturen", false, true)
            } else {
                castCoordinator.onMediaError()
                cleanupPendingCastLoad("Kon wachtrij niet naar Cast-apparaat sturen", false, false)
                castIntentController.armBoundedFailurePlaySuppression()
            }
        }
    }

    /**
     * Handles the ResultCallback of a Cast queue load for the given [generation].
     */
    private fun handleCastQueueLoadResult(
        generation: Long,
        rmc: com.google.android.gms.cast.framework.media.RemoteMediaClient,
        result: com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
    ) {
        // A callback from a client that is no longer current is dropped before the coordinator
        // sees it, so it cannot change coordinator state.
        if (CastManager.remoteMediaClient !== rmc) return

        val status = result.status
        val mediaError = result.mediaError
        // The elapsedRealtime clock is monotonic, so the coordinator's timeout comparison is not
        // affected by changes to the wall clock.
        val outcome = castCoordinator.onLoadResult(
            expectedGeneration = generation,
            success = status.isSuccess,
            hasMediaError = mediaError != null,
            nowMs = SystemClock.elapsedRealtime()
        )
        when (outcome) {
            CastTransferCoordinator.LoadResultOutcome.Ignored -> {
                // Even for an ignored result, the receiver's current content ids are read so the
                // coordinator can decide whether a late load left media playing that nobody owns.
                val (remoteIds, hasPreloadItemId) = extractRemoteContentIds(rmc)
                if (castCoordinator.shouldStopOnLateLoadResult(
                        expectedGeneration = generation,
                        success = status.isSuccess,
                        currentRemoteContentIds = remoteIds,
                        hasRemoteMedia = hasPreloadItemId
                    )) {
                    DebugLogger.log("Cast", "Stopping orphaned remote load after late ResultCallback")
                    // runCatching keeps a failing stop from throwing out of the result callback.
                    runCatching { rmc.stop() }
                }
            }

            is CastTransferCoordinator.LoadResultOutcome.Failed -> {
                // Detail comes from the media error when there is one; otherwise the coordinator's
                // reason code and the status code are used, so the log and the message always
                // carry a pair.
                val type = mediaError?.type ?: outcome.reasonCode
                val code = mediaError?.detailedErrorCode ?: status.getStatusCode()
                DebugLogger.log("Cast", "Cast queueLoad rejected: type=$type, code=$code")
                failPendingCastLoad(userMessage = "Cast-apparaat weigerde wachtrij ($type/$code)")
            }

            CastTransferCoordinator.LoadResultOutcome.TimedOut -> {
                DebugLogger.log("Cast", "Cast queueLoad callback arrived after bounded timeout")
                failPendingCastLoad(
                    userMessage = "Cast-apparaat reageert niet op tijd; lokaal afspelen blijft actief"
                )
            }

            CastTransferCoordinator.LoadResultOutcome.AwaitingStatus -> {
                // Only the client of the pending load may act on a status check; a result for any
                // other client ends here.
                if (pendingCastRmc !== rmc) return
                // When no explicit target was staged, the current castPlayer is used to read the
                // receiver status.
                val target = pendingCastTargetPlayer ?: castPlayer
                val statusSnapshot = buildReceiverStatusSnapshot(rmc, target)
                val statusOutcome = castCoordinator.onReceiverStatus(
                    status = statusSnapshot,
                    currentLocalMediaIds = currentMediaIdsOf(exoPlayer),
                    nowMs = SystemClock.elapsedRealtime()
                )
                when (statusOutcome) {
                    is CastTransferCoordinator.StatusOutcome.ReadyToCommit -> {
                        commitCastOwnership(statusOutcome.pending, rmc)
                    }
                    CastTransferCoordinator.StatusOutcome.PendingLoadFailed -> failPendingCastLoad(
                        userMessage = "Cast-apparaat kon wachtrij niet laden"
                    )
                    CastTransferCoordinator.StatusOutcome.PendingLoadTimedOut -> failPendingCastLoad(
                        userMessage = "Cast-apparaat reageert niet op tijd; lokaal afspelen blijft actief"
                    )
                    // An invalidated load stops the remote side but keeps the planned queue.
                    CastTransferCoordinator.StatusOutcome.Invalidated -> {
                        cleanupPendingCastLoad(
                            stopRemote = true,
                            preservePlannedQueue = true
                        )
                    }
                    else -> Unit
                }
            }

            is CastTransferCoordinator.LoadResultOutcome.ReadyToCommit -> {
                commitCastOwnership(outcome.pending, rmc)
            }
        }
    }

    /**
     * Validates ownership once more before committing. stillCurrent is passed to the coordinator
     * as castSessionAvailable, so a changed client or a lost session turns into a Rejected
     * outcome. A post-promote status is built only when still current and is null otherwise.
     */
    private fun commitCastOwnership(
        pending: CastTransferCoordinator.PendingLoad,
        rmc: com.google.android.gms.cast.framework.media.RemoteMediaClient
    ) {
        val target = pendingCastTargetPlayer ?: castPlayer
        val plan = pendingCastPlan

        val castSessionAvailable = target?.isCastSessionAvailable == true
        val stillCurrent = castSessionAvailable &&
            CastManager.remoteMediaClient === rmc &&
            pendingCastRmc === rmc
        val postPromoteStatus = if (stillCurrent) {
            buildReceiverStatusSnapshot(rmc, target)
        } else {
            null
        }
        val commit = castCoordinator.commitOwnership(
            expectedGeneration = pending.generation,
            isSessionReady = stillCurrent,
            currentLocalMediaIds = currentMediaIdsOf(exoPlayer),
            nowMs = SystemClock.elapsedRealtime(),
            receiverStatus = postPromoteStatus
        )
        when (commit) {
            is CastTransferCoordinator.CommitOutcome.Rejected -> {
                DebugLogger.log("Cast", "Cast ownership commit aborted (${commit.reason})")
                // On rejection the remote load is stopped and the planned queue is kept, as in the
                // Invalidated path.
                cleanupPendingCastLoad(stopRemote = true, preservePlannedQueue = true)
            }
            is CastTransferCoordinator.CommitOutcome.Committed -> {
                // The timeout is cancelled and the pending state cleared before the player is
                // switched, so the timeout cannot later fail a load that is already committed.
                cancelPendingCastTimeout()
                clearPendingCastLoadState()
                castQueueController.setPlannedCastQueue(null)
                clearCastStagingAndRestoreLocalVolume()
                // With no target, the pending bookkeeping is cleared but no player is switched and
                // Cast playback is not marked active.
                if (target == null) return
                val adapter = ensureCastPlaybackAdapter(target)
                // The intent controller learns playWhenReady before it is applied to the target
                // player.
                castIntentController.onCommitted(commit.pending.playWhenReady)
                target.setPlayWhenReady(commit.pending.playWhenReady)
                // Fresh receiver metadata is set on the adapter without notifying listeners, so it
                // is already present when switchActivePlayer makes the adapter active.
                val (mediaId, mediaMetadata) = extractFreshRemoteMediaMetadata(rmc, target)
                adapter.updateSyncedMediaMetadata(mediaId, mediaMetadata, notifyListeners = false)
                switchActivePlayer(adapter)
                CastManager.clearError()
                CastManager.setCastPlaybackActive(true)
                if (plan != null) {
                    // Items come from the plan; start index, position and playWhenReady come from
                    // the committed pending load.
                    lastActiveSnapshot = CastTransferPolicy.Snapshot(
                        items = plan.items,
                        currentIndex = commit.pending.startIndex,
                        positionMs = commit.pending.positionMs,
                        playWhenReady = commit.pending.playWhenReady
                    )
                }
                updateDiagnosticsForActivePlayer(adapter)
                DebugLogger.log(
                    "Cast",
                    "Committed Cast ownership: startIndex=${commit.pending.startIndex}, " +
                    "pos=${commit.pending.positionMs}ms, playWhenReady=${commit.pending.playWhenReady}"
                )
            }
        }
    }

    /**
     * Transfers playback from the Cast player back to the local ExoPlayer.
     */
    private fun transferToLocal(
        behavior: CastTransferPolicy.SwitchbackBehavior,
        isErrorSwitchback: Boolean = false
    ) {
            // All pending, staging and intent state is cleared first, whether or not Cast is the
            // active target.
            cancelPendingCastTimeout()
            clearPendingCastLoadState()
            castQueueController.setPlannedCastQueue(null)
            clearCastStagingAndRestoreLocalVolume()
            castIntentController.resetIntents()
            castCoordinator.clearDeferredTransferFlags()
            castCoordinator.clearAbortedRemoteTracking()
            
            // Remember whether Cast was the active target before resetting the coordinator
            val wasTargetActive = isCastTargetActive()
            
            // Reset the coordinator to local ownership
            val snapshotResult = castCoordinator.resetToLocal()
            
            // Cancels any running transfer job so it cannot continue after ownership has returned
            // to local.
            transferJob?.cancel()
            
            CastManager.setCastPlaybackActive(false)
            // When Cast was not the active target, only the reset above runs. This return comes
            // before the try block, so lastActiveSnapshot is left as it is and the local player is
            // untouched.
            if (!wasTargetActive) {
                return
            }

            // Prefer the adapter over the raw CastPlayer
            val camera = castPlaybackAdapter ?: castPlayer
            
            // Capture the snapshot from the active Cast player
            val snapshot = camera?.let { captureCastSnapshotForSwitchback(it, isErrorSwitchback) }
                ?: CastTransferPolicy.Snapshot(emptyList(), 0, -1L, false)

            // Plan the switchback; local URIs prefer a non-empty downloaded file
            val decision = CastTransferPolicy.prepareSwitchbackToLocal(
                snapshot = snapshot,
                lastKnown = lastActiveSnapshot,
                behavior = behavior,
                generation = snapshotResult
            ) { item ->
                val downloadedFile = OfflineStorage.getDownloadedFile(this@PlaybackService, item.mediaId)
                    ?: item.songId
                        ?.takeUnless { it.isBlank() || it == item.mediaId }
                        ?.let { OfflineStorage.getDownloadedFile(this@PlaybackService, it) }
                // The downloaded file is looked up by mediaId first, then by songId if that id is
                // non-blank and different. For example, if there is no file for mediaId and a
                // 0-byte file for songId, the item's own uri is used.
                if (downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0L) {
                    "file://" + downloadedFile.absolutePath
                } else {
                    item.uri
                }
            }
            
            // The finally block below runs on every path through this block, including an
            // exception from the fence or the player calls.
            try {
                // Only configure local playback when the Sonos fence allows a play/pause command
                if (::sonosEngine.isInitialized &&
                    SonosServiceCommandFence.evaluatePlayerCommand(
                        playerCommand = Player.COMMAND_PLAY_PAUSE,
                        sonosTargetActive = isSonosTargetActive(),
                        gate = sonosOperationGate,
                        engine = sonosEngine
                    ).allowed
                ) {
                    // Fence allows: switch to local and configure playback
                    switchActivePlayer(exoPlayer)
                    when (decision) {
                        is CastTransferPolicy.Decision.Ready -> {
                            val plan = decision.plan
                            // Items are converted for local playback (forCast = false).
                            val mediaItems = plan.items.map { item -> queueItemToMediaItem(item, forCast = false) }
                            val resumeItem = plan.items.getOrNull(plan.startIndex)
                            // getOrNull means an out-of-range start index gives null instead of
                            // throwing.
                            suppressAutoResumeForSwitchbackMediaId = resumeItem?.mediaId
                            // The queue, start index and position are set together in one call,
                            // before prepare and before playWhenReady is applied.
                            exoPlayer.setMediaItems(mediaItems, plan.startIndex, plan.positionMs)
                            exoPlayer.prepare()
                            exoPlayer.playWhenReady = plan.playWhenReady
                            DebugLogger.log("Cast", "Switchback to local ExoPlayer: items=${mediaItems.size}, index=${plan.startIndex}, pos=${plan.positionMs}ms, playWhenReady=${plan.playWhenReady}")
                        }
                        is CastTransferPolicy.Decision.Cancelled, is CastTransferPolicy.Decision.Rejected -> {
                            // Keep the local engine paused
                            exoPlayer.playWhenReady = false
                            DebugLogger.log("Cast", "Switchback to local ExoPlayer without active queue")
                        }
                    }
                    // Diagnostics are updated only on the allowed path; the blocked branch
                    // switches the player without this call.
                    updateDiagnosticsForActivePlayer(exoPlayer)
                } else {
                    // Fence blocks or no Sonos engine: keep local playback paused
                    exoPlayer.playWhenReady = false
                    switchActivePlayer(exoPlayer)
                    DebugLogger.log("Cast", "Switchback autoplay blocked by Sonos safety fence")
                }
            } finally {
                // Always consume the last active snapshot
                lastActiveSnapshot = null
            }

    }

    /**
     * Captures [player]'s current state and, if the position is not trustworthy,
     * replaces it with the -1 sentinel.
     */
    private fun captureCastSnapshotForSwitchback(
        player: Player,
        isErrorSwitchback: Boolean = false
    ): CastTransferPolicy.Snapshot {
        // The Cast session check below reads the castPlayer field, not the player that was passed
        // in.
        val base = captureSnapshot(player)
        
        val isCastAvail = castPlayer?.isCastSessionAvailable == true
        
        // A non-positive position counts as unknown when no Cast session is available,
        // on an error switchback, or when the player is idle.
        val localPositionUnknown = base.positionMs <= 0L &&
            (
                !isCastAvail ||
                    isErrorSwitchback ||
                    player.playbackState == Player.STATE_IDLE
            )
        // A positive position is always kept. A position of 0 with an available session, no error
        // and a playing player is kept as 0. The same 0 becomes -1 if the player is idle, if there
        // is no session, or if this is an error switchback.
        return if (localPositionUnknown) {
            base.copy(positionMs = -1L)
        } else {
            base
        }
    }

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
    internal fun queueItemToMediaItem(q: CastTransferPolicy.QueueItem, forCast: Boolean): MediaItem {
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
            streamUri = currentItem?.localConfiguration?.uri?.toString()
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

    /**
     * Builds the adapter once and caches it in sonosPlaybackAdapter. sonosEngine and
     * sonosIntentController must be assigned before the first call, or reading these lateinit
     * properties throws.
     */
    private fun ensureSonosPlaybackAdapter(): SonosPlaybackAdapter {
        return sonosPlaybackAdapter ?: run {
            val newAdapter = SonosPlaybackAdapter(
                engine = sonosEngine,
                scope = serviceScope,
                intentController = sonosIntentController,
                mainLooper = Looper.getMainLooper(),
                operationFence = { !isServiceDestroyed && isSonosTargetActive() && !sonosOperationGate.isBusy() },
                onInvalidStreamRejected = { message -> SonosManager.reportError(message) }
            )
            sonosPlaybackAdapter = newAdapter
            newAdapter
        }
    }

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
        override fun resolveLocalUri(item: CastTransferPolicy.QueueItem): String? = resolveLocalFileOrFallbackUri(item)
        // Reads the server URL at call time and builds a fresh repository each call; generation
        // and isGenerationActive pass through so the policy can drop stale preparations.
        override suspend fun prepareTransferToSonos(snapshot: CastTransferPolicy.Snapshot, generation: Long, isGenerationActive: (Long) -> Boolean): SonosTransferPolicy.TransferPreparation {
            val baseUrl = NavidromeClient.preferencesManager.serverUrl
            val repository = LivesetRepository(NavidromeClient.getApiService())
            return SonosTransferPolicy.prepareTransferToSonos(
                snapshot,
                baseUrl,
                generation,
                isGenerationActive,
                { songId -> fetchSongOnIo(repository, songId) },
                { albumId -> fetchAlbumSongsOnIo(repository, albumId) },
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
            if (!isServiceDestroyed && !sonosOperationGate.isDisconnecting()) transferToSonos(speaker)
        }
        override fun onTransferCommittedDiagnostics() { sonosPlaybackAdapter?.let(::updateDiagnosticsForActivePlayer) }
        override fun onUncertainCleanupRetryFinished(outcome: SonosTargetTransactionOrchestrator.UncertainRetryOutcome, message: String?) {
            // The message is published only for a RESOLVED outcome; any other outcome publishes
            // null.
            SonosManager.publishUncertainRecoveryNotice(message.takeIf { outcome == SonosTargetTransactionOrchestrator.UncertainRetryOutcome.RESOLVED })
        }
    }

    /**
     * Starts listening for Sonos state changes.
     */
    private fun startSonosStateMonitor() {
        sonosUncertainMonitorJob?.cancel()
        sonosUncertainMonitorJob = serviceScope.launch {
            // Each emission is reduced to room labels for SonosManager.
            sonosEngine.uncertainCleanupSpeakers.collect(UncertainCleanupRoomCollector)
        }

        sonosMonitorJob?.cancel()
        sonosMonitorJob = serviceScope.launch {
            // Discrete engine events go to handleSonosEngineEvent; the child stops with this job.
            val onEvent = SonosEngineEventHandler(this@PlaybackService)
            launch { sonosEngine.events.collect { onEvent(it) } }
            // Engine state reaches SonosManager while Sonos is the active target.
            sonosEngine.state.collect(SonosStateCollector(this@PlaybackService))
        }
    }

    /**
     * Handles discrete Sonos engine events.
     */
    internal fun handleSonosEngineEvent(event: SonosEngineEvent) {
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
                                inspectTlsPinnedSpeaker(speakerToSave)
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

    internal fun beginStagingSonosEmptyQueue() {
        // When the player does not exist yet, wasPlaying is false and the policy is told the
        // player is uninitialized.
        val wasPlaying = if (::exoPlayer.isInitialized) exoPlayer.playWhenReady else false
        stagingVolumePolicy.beginSonosStaging(
            canControlLocalPlayer = ::exoPlayer.isInitialized,
            isLocalPlayWhenReady = wasPlaying,
            muteLocalVolume = { exoPlayer.volume = 0f },
            pauseLocalPlayer = {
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
            hasStagedSpeaker = sonosCoordinator.hasStagedSpeaker(),
            pauseLocalPlayer = {
                isPausingSourceForSonosCommit = true
                try {
                    exoPlayer.pause()
                } finally {
                    isPausingSourceForSonosCommit = false
                }
            },
            restoreLocalVolume = {
                if (::exoPlayer.isInitialized) exoPlayer.volume = 1f
            }
        )
    }

    internal fun clearSonosStagingAndRestoreLocalVolume() {
        // Volume is restored to 1 only if the player exists, so clearing staging before player
        // creation is a no-op for volume.
        stagingVolumePolicy.clearSonosStaging(
            restoreLocalVolume = {
                if (::exoPlayer.isInitialized) exoPlayer.volume = 1f
            }
        )
    }

    internal fun isValidSonosResolvedMediaItem(mediaItem: MediaItem): Boolean {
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
    internal fun safeUserSonosError(error: Throwable): String {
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

    /**
     * Invalidates the gate's current non-disconnect operation, stops the pending transfer and
     * staging at once, and returns a deferred that performs the remote cleanup only after earlier
     * cleanup and the cancelled transfer have finished.
     */
    private fun enqueueAbortPendingSonosTransfer(restorePreviousIntent: Boolean): Deferred<CleanupBatchResult> {
        sonosOperationGate.invalidateNonDisconnectOperation()
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        val transferJob = sonosTransferJob
        sonosTransferJob = null
        transferJob?.cancel()
        // Captured before this call replaces activeSonosCleanupJob, so the new cleanup chains onto
        // the old one instead of losing it.
        val previousCleanup = activeSonosCleanupJob
        sonosCoordinator.clearStagedSpeaker()
        clearSonosStagingAndRestoreLocalVolume()
        // Only when the caller asks and no remote target is active is the local player paused;
        // with a remote target active the local player is left alone.
        if (restorePreviousIntent && !isRemoteTargetActive()) {
            if (::exoPlayer.isInitialized) {
                isPausingSourceForSonosCommit = true
                // The finally resets the flag even if the playWhenReady write throws, so it cannot
                // stay set.
                try {
                    exoPlayer.playWhenReady = false
                } finally {
                    isPausingSourceForSonosCommit = false
                }
            }
        }
        // The helper frees the active cleanup slot through this reference to its own Deferred.
        val deferredRef = kotlin.jvm.internal.Ref.ObjectRef<Deferred<CleanupBatchResult>>()
        val deferred = serviceScope.async {
            abortPendingSonosTransferAndCleanup(
                previousCleanup,
                this@PlaybackService,
                transferJob ?: Job().apply { complete() },
                restorePreviousIntent,
                deferredRef
            )
        }
        deferredRef.element = deferred
        activeSonosCleanupJob = deferred
        return deferred
    }

    /**
     * Fire-and-forget form for callers that do not need to wait for the cleanup result.
     */
    private fun abortPendingSonosTransfer(restorePreviousIntent: Boolean) {
        enqueueAbortPendingSonosTransfer(restorePreviousIntent)
    }

    /**
     * Moves Sonos playback to a different speaker, carrying over the last active Sonos snapshot;
     * the request is rejected with a user-facing error if the gate refuses it.
     */
    private fun switchSonosToSpeaker(targetSpeaker: SonosDiscoveredSpeaker) {
        val acquired = sonosOperationGate.tryAcquire(
            SonosOutputOperationGate.OperationKind.SWITCH_SPEAKER,
            targetSpeaker.coordinatorUuid,
            supersedeNonDisconnect = true
        )
        if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) {
            DebugLogger.log("Sonos", "Rejecting speaker switch to ${targetSpeaker.roomName}: $acquired")
            SonosManager.reportError("Bezig met loskoppelen van Sonos; probeer zo opnieuw")
            return
        }
        // This token identifies the operation; later gate calls use it to check whether a newer
        // request has replaced this one.
        val generation = acquired.token

        val transferJob = sonosTransferJob
        sonosTransferJob = null
        transferJob?.cancel()
        val cleanupJob = activeSonosCleanupJob

        sonosCoordinator.clearStagedSpeaker()
        clearSonosStagingAndRestoreLocalVolume()
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        // The UI is switched to connecting with the target speaker before the coroutine starts, so
        // the new state shows while earlier jobs are still draining.
        SonosManager.clearError()
        val snapshot = lastActiveSonosSnapshot ?: captureSnapshot(activePlayer)
        SonosManager.updatePlaybackState(
            active = false,
            connecting = true,
            speaker = targetSpeaker,
        )
        // The orchestrator waits for the cancelled transfer and the cleanup, switches speakers and
        // releases the token.
        sonosTransferJob = serviceScope.launch {
            switchSonosToSpeakerTask(transferJob, cleanupJob, generation, targetSpeaker, snapshot)
        }
    }

    /**
     * Transfers playback to a Sonos speaker, or only stages the speaker when there is nothing to
     * transfer yet.
     */
    internal fun transferToSonos(
        speaker: SonosDiscoveredSpeaker,
        sourceSnapshot: CastTransferPolicy.Snapshot? = null,
        sourceTarget: SonosTransferCoordinator.PlaybackTarget = SonosTransferCoordinator.PlaybackTarget.LOCAL_EXO,
    ) {
        // Refuses outright during a disconnect, without taking a token, so a transfer cannot race
        // the switchback.
        if (sonosOperationGate.isDisconnecting()) {
            DebugLogger.log("Sonos", "Rejecting transferToSonos while Sonos disconnect is in progress")
            SonosManager.reportError("Bezig met loskoppelen van Sonos; probeer zo opnieuw")
            return
        }
        // While media items are still being resolved, the speaker is staged for the next queue and
        // shown as connecting; no token is taken and no job starts.
        if (sonosCoordinator.hasInFlightAddMediaItems()) {
            sonosCoordinator.stageSpeakerForNextQueue(speaker)
            SonosManager.updatePlaybackState(
                active = false,
                connecting = true,
                speaker = speaker,
            )
            DebugLogger.log("Sonos", "Deferring Sonos transfer while media resolution is in flight")
            return
        }
        // With no caller snapshot and no pending local or uncertain remote cleanup, an empty or
        // idle player is not transferred. For example, mediaItemCount 0 stages the speaker, shows
        // it as not connecting, and leaves ExoPlayer in charge.
        if (sourceSnapshot == null) {
            val hasUncertainRemoteCleanup = sonosEngine.hasUncertainRemoteCleanup()
            val hasLocalCleanup = activeSonosCleanupJob?.isActive == true
            if (!hasUncertainRemoteCleanup && !hasLocalCleanup) {
                val activePlayer = exoPlayer
                if (activePlayer.mediaItemCount == 0 ||
                    (activePlayer.playbackState == Player.STATE_IDLE && activePlayer.currentMediaItem == null)
                ) {
                    clearSonosStagingAndRestoreLocalVolume()
                    sonosCoordinator.stageSpeakerForNextQueue(speaker)
                    SonosManager.updatePlaybackState(
                        active = false,
                        connecting = false,
                        speaker = speaker,
                    )
                    DebugLogger.log("Sonos", "Sonos speaker staged for next queue; keeping ExoPlayer committed")
                    return
                }
            }
        }
        // Reached only when there is real playback to move or cleanup still pending, so a transfer
        // needs a token.
        val acquired = sonosOperationGate.tryAcquire(
            SonosOutputOperationGate.OperationKind.TRANSFER_TO_SONOS,
            speaker.coordinatorUuid,
            supersedeNonDisconnect = true
        )
        if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) {
            DebugLogger.log("Sonos", "Rejecting transferToSonos: $acquired")
            return
        }
        val generation = acquired.token

        // Consumed only after the gate grants a token, so a rejected request leaves the staged
        // play-when-ready value for the next attempt.
        val playWhenReadyForTransfer = stagingVolumePolicy.consumeSonosPlayWhenReadyForTransfer()

        // Staged speaker handed off: this transfer takes ownership of
        // whatever was staged.
        sonosCoordinator.clearStagedSpeaker()
        val transferJob = sonosTransferJob
        sonosTransferJob = null
        transferJob?.cancel()
        val cleanupJob = activeSonosCleanupJob
        SonosManager.clearError()
        // A caller's snapshot wins; otherwise ExoPlayer state is captured now, on the calling
        // thread, before earlier jobs finish and before the transfer starts.
        val snapshot = sourceSnapshot ?: captureSnapshot(exoPlayer)
        SonosManager.updatePlaybackState(
            active = false,
            connecting = true,
            speaker = speaker,
        )
        sonosTransferJob = serviceScope.launch {
            runTransferToSonos(transferJob, cleanupJob, generation, speaker, snapshot, sourceTarget, playWhenReadyForTransfer)
        }
    }

    /**
     * Disconnect from Sonos and switch back to local ExoPlayer
     *
     * @param behavior Whether to continue playback or remain paused after transfer
     * @param userWarning Optional warning to show user (e.g., "Speaker disconnected")
     */
    private fun switchSonosToLocal(
        behavior: CastTransferPolicy.SwitchbackBehavior,
        userWarning: String? = null,
    ) {
        // No target uuid is passed, since the disconnect is not tied to a speaker; if the gate
        // refuses, the call returns silently.
        val acquired = sonosOperationGate.tryAcquire(
            SonosOutputOperationGate.OperationKind.DISCONNECT_TO_LOCAL,
            supersedeNonDisconnect = true
        )
        if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) return
        val generation = acquired.token

        val transferJob = sonosTransferJob
        sonosTransferJob = null
        transferJob?.cancel()
        val cleanupJob = activeSonosCleanupJob

        sonosCoordinator.clearStagedSpeaker()
        clearSonosStagingAndRestoreLocalVolume()
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        // Every condition must hold: no active Sonos target, no pending transfer or cleanup, no
        // unresolved journal, no uncertain remote cleanup and no engine speaker. Only then can the
        // switchback finish synchronously without calling the engine.
        val isSonosActive = isSonosTargetActive()
        val noAbortNeeded = !isSonosActive &&
            transferJob == null &&
            cleanupJob?.isActive != true &&
            !sonosCoordinator.hasPendingTransfer() &&
            !sonosEngine.hasUnresolvedRemoteJournal() &&
            !sonosEngine.hasUncertainRemoteCleanup() &&
            sonosEngine.state.value.speaker == null
        if (noAbortNeeded) {
            sonosCoordinator.abortOrFailPendingTransfer()
            sonosCoordinator.resetToLocal()
            // The fast path completes its token immediately because no coroutine will run to
            // release it.
            sonosOperationGate.complete(generation)
            SonosManager.updatePlaybackState(
                active = false,
                connecting = false,
                speaker = null,
            )
            userWarning?.let(SonosManager::reportError)
            return
        }
        // The snapshot is passed only when Sonos was the active target; otherwise the engine
        // receives null.
        val snapshot = (if (isSonosActive) lastActiveSonosSnapshot else null) ?: captureSnapshot(exoPlayer)
        SonosManager.updatePlaybackState(
            active = false,
            connecting = true,
            speaker = null,
        )
        sonosDisconnectJob = serviceScope.launch {
            switchSonosToLocalTask(
                transferJob,
                cleanupJob,
                generation,
                behavior,
                snapshot,
                userWarning ?: "Sonos-verbinding verbroken",
                isSonosActive
            )
        }
    }

    /**
     * Hands playback from Sonos to Cast, reusing the last active Sonos snapshot as the Cast
     * source.
     */
    private fun switchSonosToCast(availableCastPlayer: CastPlayer) {
        val acquired = sonosOperationGate.tryAcquire(
            SonosOutputOperationGate.OperationKind.DISCONNECT_TO_CAST,
            supersedeNonDisconnect = true
        )
        if (acquired !is SonosOutputOperationGate.AcquireResult.Acquired) return
        val generation = acquired.token

        val transferJob = sonosTransferJob
        sonosTransferJob = null
        transferJob?.cancel()
        val cleanupJob = activeSonosCleanupJob

        sonosCoordinator.clearStagedSpeaker()
        clearSonosStagingAndRestoreLocalVolume()
        if (::sonosIntentController.isInitialized) {
            sonosIntentController.onClearOrStop()
        }
        val snapshot = lastActiveSonosSnapshot ?: captureSnapshot(activePlayer)
        SonosManager.updatePlaybackState(
            active = false,
            connecting = true,
            speaker = null,
        )
        sonosDisconnectJob = serviceScope.launch {
            switchSonosToCastTask(transferJob, cleanupJob, generation, snapshot)
        }
    }

    private fun switchPendingSonosToCast(castPlayer: CastPlayer) {
        // With force set, a Cast handoff still competes through the gate. Any result other than
        // Acquired leaves every field untouched and returns.
        val acquireResult = sonosOperationGate.tryAcquire(SonosOutputOperationGate.OperationKind.DISCONNECT_TO_CAST, supersedeNonDisconnect = true)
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

    private fun resolveLocalFileOrFallbackUri(q: CastTransferPolicy.QueueItem): String? {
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
        val media = state.queue.getOrNull(state.currentIndex) ?: return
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
                activeTracklistMediaId = activeTracklistMediaId,
                activeTracklistSongId = activeTracklistSongId,
                itemMediaId = mediaId,
                itemSongId = songId,
                itemAlbumId = albumId,
                itemAlbumSongCount = albumSongCount
            )
        } ?: return
        // Negative player positions are clamped to 0 before the tracklist is searched.
        val resolved = resolvePerTrackMediaMetadata(
            base = currentBase,
            tracklist = tracklist,
            positionMs = exoPlayer.currentPosition.coerceAtLeast(0L)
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
                        generation = controllerResyncSeq.incrementAndGet()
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
            fallbackCoverUrl = NavidromeClient.getCoverArtUrl(fallbackMediaId, 300)
        )
        if (existing != null) return Uri.parse(existing)
        return null
    }

    // Resolves a media item into a playable item, filling in its stream source, metadata and artwork.
    internal suspend fun resolveItemToPlayable(item: MediaItem): MediaItem {
        // The media id is the fallback for albumId and songId in every branch, and the lookup key
        // for downloads and favorites.
        val mediaId = item.mediaId
        DebugLogger.log("PlaybackService", "resolveItemToPlayable requested for mediaId: $mediaId")

        // Read once and passed to isExternalHttpStream, so URLs on the configured server are not
        // treated as external streams.
        val rawServerUrl = NavidromeClient.preferencesManager.serverUrl

        // Without a remote target, tracks whose media URI is a local file keep that file URI
        // instead of resolving to Navidrome.
        val requestedMediaUri = item.requestMetadata.mediaUri
            ?: item.mediaMetadata.extras?.getString("audioUrl")?.takeIf { it.isNotBlank() }?.let(Uri::parse)
            ?: item.localConfiguration?.uri
        // Null when all three sources are missing; for example a null request URI and a blank
        // "audioUrl" extra fall through to the localConfiguration URI.
        val requestedMediaUriString = requestedMediaUri?.toString()
        // A speaker that is only staged still counts, so an item resolved just before a switch
        // already gets a URI a remote device can use.
        val hasRemoteTarget = isCastTargetActive() || isSonosTargetActive() || sonosCoordinator.hasStagedSpeaker()
        // With a remote target, a local-only URI skips this branch and continues down the chain
        // instead.
        if (!hasRemoteTarget && CastTransferPolicy.isLocalOnlyUri(requestedMediaUriString)) {
            val fallbackArtworkUri = getValidArtworkUri(item.mediaMetadata.artworkUri, mediaId)
            val fallbackExtras = item.mediaMetadata.extras
            // A pre-existing albumId extra wins; otherwise the media id doubles as the album id.
            val fallbackAlbumId = fallbackExtras?.getString("albumId") ?: mediaId
            // Bundle(Bundle) copies the extras, so the incoming item's own Bundle is not mutated;
            // the marker key is dropped from the copy.
            val fallbackBundle = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
                remove("wl_client_unresolved_item")
                putString("albumId", fallbackAlbumId)
                putString("songId", mediaId)
                // Only written when non-blank; otherwise any "audioUrl" already in the copied
                // extras stays as it was.
                if (!requestedMediaUriString.isNullOrBlank()) {
                    putString("audioUrl", requestedMediaUriString)
                }
            }
            val fallbackTitle = item.mediaMetadata.title?.toString().orEmpty()
            val fallbackArtist = item.mediaMetadata.artist?.toString().orEmpty()
            val fallbackAlbumTitle = item.mediaMetadata.albumTitle?.toString().orEmpty()
            // Missing title, artist or album are passed as empty strings rather than null.
            fallbackBundle.putBaseSetMetadataIfAbsent(fallbackTitle, fallbackArtist, fallbackAlbumTitle)

            // A blank or missing MIME type falls back to "audio/mpeg".
            val fallbackMimeType = item.localConfiguration?.mimeType?.takeIf { it.isNotBlank() } ?: "audio/mpeg"
            // Diagnostics are refreshed before the return, as in every branch, so the snapshot
            // reflects the item actually handed to the player.
            DiagnosticsStore.updateSelection(fallbackAlbumId, mediaId)
            DiagnosticsStore.updatePlayerSnapshot(
                mediaId = mediaId,
                mimeType = fallbackMimeType,
                streamUri = requestedMediaUriString
            )

            DebugLogger.log(
                "PlaybackService",
                "resolveItemToPlayable: keeping local file URI path=${Sanitizer.sanitizeStreamPath(requestedMediaUriString)}"
            )

            // The URI is set on both the item and its request metadata so the two agree; the
            // title, artist and album already on the item are kept unchanged.
            return item.buildUpon()
                .setUri(requestedMediaUri)
                .setMimeType(fallbackMimeType)
                .setRequestMetadata(item.requestMetadata.buildUpon().setMediaUri(requestedMediaUri).build())
                .setMediaMetadata(
                    item.mediaMetadata.buildUpon()
                        .setArtworkUri(fallbackArtworkUri)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setExtras(fallbackBundle)
                        .build()
                )
                .build()
        }

        // External HTTP(S) streams keep their own URI.
        if (
            PlaybackStreamResolver.isExternalHttpStream(
                value = requestedMediaUriString,
                serverUrl = rawServerUrl
            )
        ) {
            // The external-stream branch uses the same sequence as the local one, but keeps the
            // request metadata untouched.
            val fallbackArtworkUri = getValidArtworkUri(item.mediaMetadata.artworkUri, mediaId)
            val fallbackBundle = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
                remove("wl_client_unresolved_item")
                // getString inside apply reads the copied bundle, so an existing albumId or songId
                // extra is preserved and mediaId is only the default.
                putString("albumId", getString("albumId") ?: mediaId)
                putString("songId", getString("songId") ?: mediaId)
                if (!requestedMediaUriString.isNullOrBlank()) putString("audioUrl", requestedMediaUriString)
            }
            val fallbackTitle = item.mediaMetadata.title?.toString().orEmpty()
            val fallbackArtist = item.mediaMetadata.artist?.toString().orEmpty()
            val fallbackAlbumTitle = item.mediaMetadata.albumTitle?.toString().orEmpty()
            fallbackBundle.putBaseSetMetadataIfAbsent(fallbackTitle, fallbackArtist, fallbackAlbumTitle)

            val fallbackMimeType = item.localConfiguration?.mimeType?.takeIf { it.isNotBlank() } ?: "audio/mpeg"
            // The selection records mediaId as both album and song, even if the bundle kept a
            // different albumId.
            DiagnosticsStore.updateSelection(mediaId, mediaId)
            DiagnosticsStore.updatePlayerSnapshot(
                mediaId = mediaId,
                mimeType = fallbackMimeType,
                streamUri = requestedMediaUriString
            )

            DebugLogger.log(
                "PlaybackService",
                "resolveItemToPlayable: keeping external HTTP(S) URI for mediaId=$mediaId"
            )

            return item.buildUpon()
                .setUri(requestedMediaUri)
                .setMimeType(fallbackMimeType)
                .setMediaMetadata(
                    item.mediaMetadata.buildUpon()
                        .setArtworkUri(fallbackArtworkUri)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setExtras(fallbackBundle)
                        .build()
                )
                .build()
        }

        // Prefer a downloaded copy when playing locally.
        val downloadedFile = if (hasRemoteTarget) null else OfflineStorage.getDownloadedFile(this, mediaId)
        // The file must exist and be non-empty; a zero-length download falls through to the later
        // branches. downloadedFile is always null while a remote target is present.
        if (downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0L) {
            val downloadedTracks = OfflineStorage.getDownloadedTracks(this)
            // The track may be missing from the download list; the item's own metadata and fixed
            // defaults then fill in.
            val track = downloadedTracks.firstOrNull { it.id == mediaId }
            
            val existingArtworkUri = item.mediaMetadata.artworkUri
            // Artwork order: the item's artwork if it is not local-only, then the track's cover
            // URL under the same condition, else getValidArtworkUri with no URI and the media id.
            val offlineArtworkUri = if (existingArtworkUri != null && !CastTransferPolicy.isLocalOnlyUri(existingArtworkUri.toString())) {
                existingArtworkUri
            } else if (track != null && track.coverUrl.isNotEmpty() && !CastTransferPolicy.isLocalOnlyUri(track.coverUrl)) {
                Uri.parse(track.coverUrl)
            } else {
                getValidArtworkUri(null, mediaId)
            }

            // Defaults are "Liveset" for the title, the fixed artist string, and an empty album
            // title.
            val offlineTitle = track?.title ?: item.mediaMetadata.title?.toString() ?: "Liveset"
            val offlineArtist = track?.djName ?: item.mediaMetadata.artist?.toString() ?: "Onbekende Artiest"
            val offlineAlbumTitle = track?.festivalName ?: item.mediaMetadata.albumTitle?.toString() ?: ""
            val offlineAlbumId = track?.id ?: mediaId
            val offlineUri = "file://${downloadedFile.absolutePath}"

            val offlineBundle = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
                remove("wl_client_unresolved_item")
                putString("albumId", offlineAlbumId)
                putString("songId", mediaId)
                putString("audioUrl", offlineUri)
            }
            offlineBundle.putBaseSetMetadataIfAbsent(offlineTitle, offlineArtist, offlineAlbumTitle)

            DiagnosticsStore.updateSelection(offlineAlbumId, mediaId)
            DiagnosticsStore.updatePlayerSnapshot(
                mediaId = mediaId,
                mimeType = "audio/mpeg",
                streamUri = offlineUri
            )

            DebugLogger.log("PlaybackService", "resolveItemToPlayable [Download]: title=${Sanitizer.sanitize(offlineTitle, 60)}")
            // setCustomCacheKey keys cached data by mediaId rather than by the file URI; the MIME
            // type is always "audio/mpeg" here.
            return item.buildUpon()
                .setMediaId(mediaId)
                .setUri(Uri.parse(offlineUri))
                .setMimeType("audio/mpeg")
                .setCustomCacheKey(mediaId)
                .setRequestMetadata(
                    item.requestMetadata.buildUpon()
                        .setMediaUri(Uri.parse(offlineUri))
                        .build()
                )
                .setMediaMetadata(
                    item.mediaMetadata.buildUpon()
                        .setTitle(offlineTitle)
                        .setArtist(offlineArtist)
                        .setAlbumTitle(offlineAlbumTitle)
                        .setArtworkUri(offlineArtworkUri)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .setExtras(offlineBundle)
                        .build()
                )
                .build()
        }

        // Hydrate direct MediaItems from offline favorites when external HTTP(S)
        val favoriteTrack = OfflineStorage.getFavoriteTracks(this).firstOrNull { it.id == mediaId }
        // Only favorites whose audioUrl is external are handled here; a favorite hosted on the
        // server falls through, but still supplies metadata below.
        if (favoriteTrack != null && PlaybackStreamResolver.isExternalHttpStream(favoriteTrack.audioUrl, rawServerUrl)) {
            // The item's artwork is preferred; a blank favorite cover URL is ignored.
            val fallbackArtwork = item.mediaMetadata.artworkUri ?: favoriteTrack.coverUrl?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
            val fallbackArtworkUri = getValidArtworkUri(fallbackArtwork, mediaId)
            val defaultFallbackTitle = "Liveset"
            val fallbackExtras = item.mediaMetadata.extras
            val fallbackBundle = Bundle(fallbackExtras ?: Bundle()).apply {
                remove("wl_client_unresolved_item")
                putString("albumId", getString("albumId") ?: mediaId)
                putString("songId", getString("songId") ?: mediaId)
                putString("audioUrl", favoriteTrack.audioUrl)
            }
            // Blank favorite title or DJ name fall back to "Liveset" and the fixed artist string,
            // and the same fallbacks are repeated for the returned metadata.
            fallbackBundle.putBaseSetMetadataIfAbsent(
                favoriteTrack.title?.takeIf { it.isNotBlank() } ?: defaultFallbackTitle,
                favoriteTrack.djName?.takeIf { it.isNotBlank() } ?: "Onbekende Artiest",
                favoriteTrack.festivalName
            )

            // The ids are read back from the bundle, so pre-existing extras take precedence over
            // mediaId.
            DiagnosticsStore.updateSelection(
                albumId = fallbackBundle.getString("albumId"),
                songId = fallbackBundle.getString("songId")
            )
            DiagnosticsStore.updatePlayerSnapshot(
                mediaId = mediaId,
                mimeType = "audio/mpeg",
                streamUri = favoriteTrack.audioUrl
            )

            return item.buildUpon()
                .setUri(favoriteTrack.audioUrl)
                .setMimeType("audio/mpeg")
                .setMediaMetadata(
                    item.mediaMetadata.buildUpon()
                        .setTitle(favoriteTrack.title?.takeIf { it.isNotBlank() } ?: defaultFallbackTitle)
                        .setArtist(favoriteTrack.djName?.takeIf { it.isNotBlank() } ?: "Onbekende Artiest")
                        .setAlbumTitle(favoriteTrack.festivalName)
                        .setArtworkUri(fallbackArtworkUri)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .setExtras(fallbackBundle)
                        .build()
                )
                .build()
        }

        // A new repository is built on every call, using the client's current API service.
        val repository = LivesetRepository(NavidromeClient.getApiService())
        // The resolver receives the fetch and URL-building steps as lambdas; its result supplies
        // the song, the stream URL and an optional song count.
        val resolved = PlaybackStreamResolver.resolveSong(
            mediaId = mediaId,
            getSong = { id -> fetchSongOnIo(repository, id) },
            getAlbumSongs = { id -> fetchAlbumSongsOnIo(repository, id) },
            authenticatedStream = { id -> NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to id)) }
        )

        val song = resolved.song
        val songId = song.id
        // Example: a song with no albumId and no "albumId" extra makes the album id equal to
        // mediaId.
        val albumId = song.albumId ?: item.mediaMetadata.extras?.getString("albumId") ?: mediaId

        // The recent-album cache is searched first; the full cache is only searched when the
        // recent one has no match.
        val cachedAlbum = cachedRecentAlbums.find { a -> a.id == albumId } ?: cachedAllAlbums.find { a -> a.id == albumId }
        // The cover id falls back to the album id when neither the song nor the cached album has
        // one.
        val coverArtId = song.coverArt ?: cachedAlbum?.coverArt ?: albumId

        // The favorite's cover URL is used here when the item has no artwork, even for a favorite
        // that is not external.
        val existingArtworkUri = item.mediaMetadata.artworkUri ?: favoriteTrack?.coverUrl?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        val artworkUri = getValidArtworkUri(existingArtworkUri, coverArtId)

        val defaultTitle = "Liveset"
        // Title order: favorite, then item, then song; a blank song title uses the cached album's
        // title or name, else "Liveset". Example: with all earlier sources blank and an album with
        // only a name "X", the title is "X".
        val finalTitle = favoriteTrack?.title?.takeIf { it.isNotBlank() } ?: item.mediaMetadata.title?.toString()?.takeIf { it.isNotBlank() }
            ?: song.title.ifBlank { cachedAlbum?.title ?: cachedAlbum?.name ?: defaultTitle }
        // Unlike the title, the artist prefers the server's song value over the favorite and the
        // item.
        val finalArtist = song.artist?.takeIf { it.isNotBlank() } ?: favoriteTrack?.djName?.takeIf { it.isNotBlank() } ?: item.mediaMetadata.artist?.toString()?.takeIf { it.isNotBlank() }
            ?: cachedAlbum?.artist ?: "Onbekende Artiest"
        // The item's album title is taken even when blank, because there is no blank check at that
        // step.
        val finalAlbumTitle = favoriteTrack?.festivalName?.takeIf { it.isNotBlank() } ?: item.mediaMetadata.albumTitle?.toString() ?: song.album ?: cachedAlbum?.name ?: ""

        val finalBundle = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
            remove("wl_client_unresolved_item")
            putString("albumId", albumId)
            putString("songId", songId)
            putString("audioUrl", resolved.streamUrl)
            // The resolved count wins over the cached one; only positive counts are stored.
            // Diagnostics below receive only the resolved count.
            val songCount = resolved.songCount ?: cachedAlbum?.songCount
            if (songCount != null && songCount > 0) {
                putInt("albumSongCount", songCount)
            }
        }
        finalBundle.putBaseSetMetadataIfAbsent(finalTitle, finalArtist, finalAlbumTitle)

        DiagnosticsStore.updateSelection(
            albumId = albumId,
            songId = songId,
            songCount = resolved.songCount
        )
        DiagnosticsStore.updatePlayerSnapshot(
            mediaId = mediaId,
            mimeType = "audio/mpeg",
            streamUri = resolved.streamUrl
        )

        // The cache key here is the resolved song id, which may differ from the media id that keys
        // downloads.
        return item.buildUpon()
            .setMediaId(mediaId)
            .setUri(resolved.streamUrl)
            .setMimeType("audio/mpeg")
            .setCustomCacheKey(songId)
            .setRequestMetadata(
                item.requestMetadata.buildUpon()
                    .setMediaUri(Uri.parse(resolved.streamUrl))
                    .build()
            )
            .setMediaMetadata(
                item.mediaMetadata.buildUpon()
                    .setTitle(finalTitle)
                    .setArtist(finalArtist)
                    .setAlbumTitle(finalAlbumTitle)
                    .setArtworkUri(artworkUri)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(finalBundle)
                    .build()
            )
            .build()
    }

    /**
     * Both fetches share one coroutine, so the all-albums fetch starts only after the recent fetch
     * finishes. Each fetch catches its own exceptions, so a failure in the first never stops the
     * second.
     */
    private fun refreshCaches() {
        serviceScope.launch {
            fetchRecentAlbumsSuspend()
            fetchAllAlbumsSuspend()
        }
    }

    internal suspend fun fetchRecentAlbumsSuspend() {
        try {
            val repository = LivesetRepository(NavidromeClient.getApiService())
            val result = repository.getRecentlyAddedSets()
            
            // A failed Result leaves the previous cache in place, while a successful null result
            // is stored as an empty list.
            if (result.isSuccess) {
                cachedRecentAlbums = result.getOrNull() ?: emptyList()
            }
        } catch (e: Exception) {
            // Keep existing cache on error
        }
    }

    internal suspend fun fetchAllAlbumsSuspend() {
        try {
            val repository = LivesetRepository(NavidromeClient.getApiService())
            val result = repository.getLivesetAlbums()
            
            if (result.isSuccess) {
                cachedAllAlbums = result.getOrNull() ?: emptyList()
            }
        } catch (e: Exception) {
            // Keep existing cache on error
        }
    }

    // Cancels any running tracklist load; the sequence number identifies the latest request.
    private fun loadTracklistForActiveItem(
        mediaId: String,
        albumId: String?,
        songId: String,
        albumSongCount: Int?,
        base: BaseSetMetadata
    ) {
        // The number is taken before the old job is cancelled, so a second call gets 2 while the
        // job that carries 1 is cancelled.
        val seq = tracklistLoadSeq.incrementAndGet()
        tracklistFetchJob?.cancel()
        tracklistFetchJob = serviceScope.launch {
            applyLoadedTracklist(seq, mediaId, songId, albumId, albumSongCount, base)
        }
    }

    internal fun buildAlbumBrowseItem(album: Album): MediaItem {
        // The title falls back to the album name when it is null. The albumId extra repeats the id
        // so the queue save can read it back later.
        return MediaItem.Builder().setMediaId(album.id)
            .setMediaMetadata(
                MediaMetadata.Builder().setIsBrowsable(false).setIsPlayable(true).setTitle(album.title ?: album.name)
                    .setArtist(if (album.artist.isNullOrBlank()) "Onbekende Artiest" else album.artist)
                    .setAlbumTitle(album.name)
                    .setArtworkUri(Uri.parse(NavidromeClient.getCoverArtUrl(album.coverArt ?: album.id, size = 300)))
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).setExtras(Bundle().apply { putString("albumId", album.id) })
                    .build()
            ).build()
    }

    internal fun buildSongBrowseItem(song: Song): MediaItem {
        return MediaItem.Builder().setMediaId(song.id)
            .setMediaMetadata(
                MediaMetadata.Builder().setIsBrowsable(false).setIsPlayable(true).setTitle(song.title)
                    .setArtist(if (song.artist.isNullOrBlank()) "Onbekende Artiest" else song.artist)
                    .setAlbumTitle(song.album ?: "")
                    .setArtworkUri(Uri.parse(NavidromeClient.getCoverArtUrl(song.coverArt ?: song.albumId ?: song.id, size = 300)))
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(Bundle().apply {
                        // Left out when the song has no album, so the queue save falls back to
                        // currentAlbumId and then to the media id.
                        song.albumId?.let { putString("albumId", it) }
                        putString("songId", song.id)
                    })
                    .build()
            ).build()
    }

    internal fun buildLivesetBrowseItem(item: LivesetItem): MediaItem {
        // A remote coverUrl is used as is. Empty or "file:" URLs are replaced by server cover art
        // keyed by the item id.
        val artUrl = when {
            item.coverUrl.isNotEmpty() && !item.coverUrl.startsWith("file:") -> Uri.parse(item.coverUrl)
            else -> Uri.parse(NavidromeClient.getCoverArtUrl(item.id, 300))
        }
        return MediaItem.Builder().setMediaId(item.id)
            .setMediaMetadata(MediaMetadata.Builder().setIsBrowsable(false).setIsPlayable(true)
                    .setTitle(item.title.ifBlank { item.djName })
                    .setArtist(item.djName.ifBlank { "Onbekende Artiest" })
                    .setAlbumTitle(item.festivalName)
                    .setArtworkUri(artUrl)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(Bundle().apply {
                        // Both extras hold the item id, so a saved snapshot records the liveset as
                        // both song and album.
                        putString("albumId", item.id)
                        putString("songId", item.id)
                    })
                    .build()
            ).build()
    }

    // Only streamed items that are still current and played for at least 10 seconds are saved.
    private fun savePlayQueueToServer(mediaId: String?, currentPositionMs: Long) {
        // For example, a position of 9,999 ms returns here, while 10,000 ms continues.
        if (mediaId.isNullOrBlank() || mediaId.startsWith("file:") || currentPositionMs < 10000) return
        val item = activePlayer.currentMediaItem ?: return
        // If the player has moved to another item since this call, the position would belong to
        // the wrong item, so nothing is saved.
        if (item.mediaId != mediaId) return
        PlaybackQueueSave.schedule(
            snapshot = {
                PlaybackQueueSave.Snapshot(
                    songId = item.mediaMetadata.extras?.getString("songId") ?: mediaId,
                    albumId = item.mediaMetadata.extras?.getString("albumId") ?: currentAlbumId ?: mediaId,
                    positionMs = currentPositionMs,
                )
            },
            launch = { save -> serviceScope.launch { PlayQueueSaveBlock(save)(this) } },
            persist = { save -> PlayQueueSnapshotSaver()(save) },
        )
    }

    // Maps Media3 repeat modes to Cast repeat modes (single = 2, all = 1, off = 0).
    private fun mapRepeatModeToCast(mode: Int): Int = when (mode) {
        // Any other value, including modes this code does not know, maps to 0.
        Player.REPEAT_MODE_ONE -> 2
        Player.REPEAT_MODE_ALL -> 1
        else -> 0
    }
}
