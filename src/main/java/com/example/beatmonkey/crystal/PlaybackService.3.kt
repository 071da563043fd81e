/*
 * Runs the app's media playback as a media library service. onCreate builds a local ExoPlayer that
 * streams over OkHttp through a disk cache. It then creates the Sonos pieces (SOAP client,
 * journal-backed engine, intent controller and target orchestrator) and registers Cast callbacks
 * that decide whether output moves to Cast, returns to local playback or is left to Sonos
 * handling. The session always starts on the local player, and transfers are chosen later by
 * checking the shared coordinators and operation gate. Callbacks that can fire before setup
 * completes check lateinit fields and the destroyed flag before acting.
 */
package com.example.beatmonkey.crystal

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.cast.CastPlayer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import com.example.beatmonkey.crystal.cast.CastManager
import com.example.beatmonkey.crystal.cast.CastTransferCoordinator
import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.CacheManager
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.PreferencesManager
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosOutputOperationGate
import com.example.beatmonkey.crystal.sonos.SonosPlaybackAdapter
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine
import com.example.beatmonkey.crystal.sonos.SonosRemotePlayIntentController
import com.example.beatmonkey.crystal.sonos.SonosServiceCommandFence
import com.example.beatmonkey.crystal.sonos.SonosSoapClient
import com.example.beatmonkey.crystal.sonos.SonosTargetTransactionOrchestrator
import com.example.beatmonkey.crystal.sonos.SonosTransferCoordinator
import com.example.beatmonkey.crystal.sonos.SonosWriteAheadJournalStore
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor
import com.google.common.collect.ImmutableList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

@OptIn(UnstableApi::class) class PlaybackService : MediaLibraryService() {

    /**
     * The local player. Cast callbacks test isInitialized on it because CastManager.init registers
     * them before activePlayer is assigned.
     */
    private lateinit var exoPlayer: ExoPlayer
    /**
     * Readable by other classes but written only here: it is taken from CastManager during
     * onCreate and replaced whenever onCastAvailable delivers a player.
     */
    var castPlayer: CastPlayer? = null
        private set
    /**
     * The player currently driving output. It is set to exoPlayer in onCreate even when a Cast
     * session already exists.
     */
    private lateinit var activePlayer: Player
    /**
     * Stays null until the end of onCreate, so onGetSession returns null for any controller that
     * connects earlier.
     */
    private var mediaLibrarySession: MediaLibraryService.MediaLibrarySession? = null
    private var sonosJournalStore: SonosWriteAheadJournalStore? = null
    var sonosPlaybackAdapter: SonosPlaybackAdapter? = null
        private set
    private lateinit var sonosEngine: SonosPlaybackEngine
    var prefsManager: PreferencesManager? = null
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Dispatchers.Main runs Sonos engine and intent-controller work on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var sonosTargetOrchestrator: SonosTargetTransactionOrchestrator? = null
        private set
    // Pending Sonos cleanup batch; while it is active, a newly available Cast
    // player is routed through the pending-Sonos path.
    internal var activeSonosCleanupJob:
        Deferred<SonosTargetTransactionOrchestrator.CleanupBatchResult>? = null
    /**
     * While true, onCastLost returns early instead of switching back to local playback.
     */
    private var isSwitchingCastToSonos = false
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Whether this job is active is one of the inputs to the pending-Sonos check in
     * onCastAvailable.
     */
    private var sonosTransferJob: Job? = null
    private lateinit var sonosSoapClient: SonosSoapClient
    internal val castCoordinator = CastTransferCoordinator()
    internal val sonosCoordinator = SonosTransferCoordinator()
    internal val sonosOperationGate = SonosOutputOperationGate()
    lateinit var sonosIntentController: SonosRemotePlayIntentController
        private set

    /**
     * Volatile so a write from one thread is visible to others; onCastAvailable reads it to drop a
     * Cast player that arrives after destruction.
     */
    @Volatile
    private var isServiceDestroyed = false

    /**
     * Created once, so the same instances can be registered with and later removed from the
     * player, session and managers.
     */
    private val libraryCallback = LibraryCallback()
    private val playerListener = PlayerListener()
    private val remoteMediaObserver = RemoteMediaObserver()
    private val sonosServiceDelegate = SonosServiceDelegate()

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

        val httpDataSourceFactory = OkHttpDataSource.Factory(NavidromeClient.okHttpClient)
        val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)
        
        // Reads go to the shared cache first and fall back to the OkHttp-backed upstream when the
        // cache misses.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(CacheManager.getCache(this))
            .setUpstreamDataSourceFactory(dataSourceFactory)

        // Initialize the visualizer with the audio processor
        val processor = ProjectMAudioProcessor()
        // Stored in the companion object, so the last service instance created owns the processor
        // reference.
        audioProcessor = processor
        val renderersFactory = OnCreateRenderersFactory(this, processor)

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
        // onUrlRefresh builds a Track with only the id set and every other field empty, then asks
        // NavidromeClient for a stream URL for that id.
        sonosEngine = SonosPlaybackEngine(
            soapClient = sonosSoapClient,
            scope = serviceScope,
            journalStore = journalStore,
            onUrlRefresh = { trackId ->
                val track = Track(id = trackId, title = "", artist = "", album = "", coverUrl = "")
                NavidromeClient.getStreamUrl(track)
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
                            isCurrentCommandBridgeEpoch = false,
                            sonosCoordinator = sonosCoordinator,
                            sonosOperationGate = sonosOperationGate,
                            sonosEngine = sonosEngine,
                            isSonosTransferActive = sonosTransferJob?.isActive == true,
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
            onCastLost = {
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
        castPlayer = CastManager.getCastPlayer()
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

    companion object {
        /**
         * Lives at class level rather than per instance, so it outlives the service instance that
         * set it.
         */
        private var audioProcessor: ProjectMAudioProcessor? = null
    }
}
