/*
 * Declares the state of a media library service that can play through a local ExoPlayer, a Cast
 * player or a Sonos adapter. Companion constants fix string IDs and actions, and one audio
 * processor is shared at class level. Instance fields hold the current player and tracklist, Cast
 * and Sonos transfer coordinators, pending-transfer markers, coroutine jobs, cached album lists
 * and sequence counters. Helper objects declared `lateinit` must be assigned before first use.
 */
package com.example.beatmonkey.crystal

import android.os.Handler
import android.os.Looper
import androidx.media3.cast.CastPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.cast.CastPlaybackAdapter
import com.example.beatmonkey.crystal.cast.CastQueueMutationController
import com.example.beatmonkey.crystal.cast.CastRemotePlayIntentController
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackAdapter
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosRemotePlayIntentController
import com.example.beatmonkey.crystal.sonos.SonosSoapClient
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import com.example.beatmonkey.crystal.sonos.SonosWriteAheadJournalStore
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@UnstableApi
class PlaybackService : MediaLibraryService() {

    /**
     * Companion members belong to the class, not to any one service instance, so they outlive a
     * destroyed service and are seen by every instance.
     */
    companion object {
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
    private var lastActiveSonosSnapshot: CastTransferPolicy.Snapshot? = null
    internal var exoPlayer: ExoPlayer? = null
    internal var castPlayer: CastPlayer? = null
    private var castPlaybackAdapter: CastPlaybackAdapter? = null
    private var sonosSoapClient: SonosSoapClient? = null
    private var sonosJournalStore: SonosWriteAheadJournalStore? = null
    internal var sonosPlaybackAdapter: SonosPlaybackAdapter? = null
    private var activePlayer: Player? = null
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
    internal lateinit var castIntentController: CastRemotePlayIntentController
    /**
     * Property initializers run in the order they are declared. `castCoordinator` must therefore
     * stay declared above this line, or the controller would be built with an uninitialized
     * reference.
     */
    internal val castQueueController = CastQueueMutationController(castCoordinator)
    @Volatile internal var cachedRecentAlbums: List<Album>? = null
    @Volatile internal var cachedAllAlbums: List<Album>? = null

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
    @Volatile private var currentAlbumId: String? = null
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
    private lateinit var tracklistGson: Gson
    private lateinit var libraryCallback: PlaybackLibraryCallback
    private lateinit var playerListener: PlaybackPlayerListener
    private lateinit var remoteMediaObserver: PlaybackRemoteMediaObserver
    private lateinit var pendingCastPlayerListener: PlaybackPendingCastPlayerListener
    private lateinit var sonosServiceDelegate: PlaybackSonosServiceDelegate
}
