/*
 * Holds the UI state for browsing and playing livesets as private MutableStateFlows, each exposed
 * read-only through asStateFlow so screens can observe it while only this class writes it.
 * Construction first wires a share-link creator, a Wi-Fi monitor and the track-moment flows, then
 * calls the discover, spotlight and auth-status loaders. The stored auto-download preference is
 * read on Dispatchers.IO in parallel with those calls, so nothing later in init waits for it. The
 * track-moment collaborators are built lazily and then kept for the life of the instance. Playback
 * commands leave through a buffered shared flow rather than a state flow.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.PlaybackPersistencePolicy
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.Artist
import com.example.beatmonkey.crystal.data.AuthenticatedTrackMomentRemoteApi
import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.data.DJDetailResponse
import com.example.beatmonkey.crystal.data.DJItem
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.FavoriteAutoDownloadCoordinator
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeAlbum
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.PlaybackAnalyticsTracker
import com.example.beatmonkey.crystal.data.RecordingShareLinks
import com.example.beatmonkey.crystal.data.SharedPreferencesTrackMomentPersistenceStore
import com.example.beatmonkey.crystal.data.SpotlightItem
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.data.TrackMomentSyncEngine
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.util.CoreSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Extending AndroidViewModel provides getApplication() for the lazy builders below and a
 * viewModelScope whose launched work is cancelled when the model is cleared.
 */
class LivesetViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One repository is created per ViewModel, bound to NavidromeClient.apiService at construction
     * time.
     */
    private val repository = LivesetRepository(NavidromeClient.apiService)
    private val _spotlightItem = MutableStateFlow<SpotlightItem?>(null)
    val spotlightItem: StateFlow<SpotlightItem?> = _spotlightItem.asStateFlow()

    private val _savedPlaybackState = MutableStateFlow(SavedPlaybackState())
    val savedPlaybackState = _savedPlaybackState.asStateFlow()

    /**
     * Observers always see LoggedOut first, because checkAuthStatus is the last call in init.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    val authState = _authState.asStateFlow()

    private val _artists = MutableStateFlow<List<Artist>>(emptyList())
    val artists: StateFlow<List<Artist>> = _artists.asStateFlow()
    
    private val _djs = MutableStateFlow<List<DJItem>>(emptyList())
    val djs: StateFlow<List<DJItem>> = _djs.asStateFlow()

    private val _artistAlbumsMap = MutableStateFlow<Map<String, List<Album>>>(emptyMap())
    val artistAlbumsMap: StateFlow<Map<String, List<Album>>> = _artistAlbumsMap.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Album>>(emptyList())
    val searchResults: StateFlow<List<Album>> = _searchResults.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _festivalGroups = MutableStateFlow<List<FestivalGroup>>(emptyList())
    val festivalGroups: StateFlow<List<FestivalGroup>> = _festivalGroups.asStateFlow()
    
    private val _discoverAlbums = MutableStateFlow<List<Album>>(emptyList())
    val discoverAlbums: StateFlow<List<Album>> = _discoverAlbums.asStateFlow()
    
    private val _isDiscoverLoading = MutableStateFlow(false)
    val isDiscoverLoading = _isDiscoverLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()

    private val _recentAlbums = MutableStateFlow<List<NavidromeAlbum>>(emptyList())
    val recentAlbums: StateFlow<List<NavidromeAlbum>> = _recentAlbums.asStateFlow()

    private val _isRecentAlbumsLoading = MutableStateFlow(false)
    val isRecentAlbumsLoading = _isRecentAlbumsLoading.asStateFlow()

    private val _discoverDJs = MutableStateFlow<List<DJSummary>>(emptyList())
    val discoverDJs: StateFlow<List<DJSummary>> = _discoverDJs.asStateFlow()
    private val _selectedDJDetail = MutableStateFlow<DJDetailResponse?>(null)
    val selectedDJDetail: StateFlow<DJDetailResponse?> = _selectedDJDetail.asStateFlow()
    private val _isDJDetailLoading = MutableStateFlow(false)
    val isDJDetailLoading: StateFlow<Boolean> = _isDJDetailLoading.asStateFlow()

    private val _albumSongsMap = MutableStateFlow<Map<String, List<LivesetItem>>>(emptyMap())
    val albumSongsMap: StateFlow<Map<String, List<LivesetItem>>> = _albumSongsMap.asStateFlow()

    private val _currentPlayingSet = MutableStateFlow<LivesetItem?>(null)
    val currentPlayingSet = _currentPlayingSet.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * Being a Set, repeated ids collapse into one entry, and assigning a set equal to the current
     * one emits nothing because StateFlow conflates equal values.
     */
    private val _favoriteIds = MutableStateFlow<Set<String>>(emptySet())
    val favoriteIds = _favoriteIds.asStateFlow()

    private val _favoriteTracks = MutableStateFlow<List<LivesetItem>>(emptyList())
    val favoriteTracks = _favoriteTracks.asStateFlow()

    private val _downloadedTracks = MutableStateFlow<List<LivesetItem>>(emptyList())
    val downloadedTracks = _downloadedTracks.asStateFlow()

    private val _downloadedTrackItems = MutableStateFlow<List<OfflineStorage.DownloadedTrack>>(emptyList())
    val downloadedTrackItems = _downloadedTrackItems.asStateFlow()

    private val _downloadStatusMap = MutableStateFlow<Map<String, DownloadStatus>>(emptyMap())
    val downloadStatusMap = _downloadStatusMap.asStateFlow()

    /**
     * Starts false and changes only when the IO load in init finishes, so until then observers see
     * auto-download as off even if the saved preference is on.
     */
    private val _autoDownloadFavoritesOnWifi = MutableStateFlow(false)
    val autoDownloadFavoritesOnWifi = _autoDownloadFavoritesOnWifi.asStateFlow()
    private var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Typed on android.net.Network, and init passes the loaded preference to it through
     * syncAutoDownloadEnabled.
     */
    private val autoDownloadCoordinator = FavoriteAutoDownloadCoordinator<Network>()

    /**
     * A kotlinx Mutex is not reentrant: a coroutine that already holds it and tries to lock it
     * again suspends forever, so code that holds this lock must not call into another path that
     * locks it.
     */
    private val trackMomentSyncMutex = Mutex()
    /**
     * Built on first access with the application context rather than during construction.
     */
    private val trackMomentPersistenceStore by lazy {
        SharedPreferencesTrackMomentPersistenceStore(getApplication())
    }
    /**
     * The owner id is read from CoreSessionManager once, on first access, and lazy keeps that
     * engine, so a later change of active owner is not seen by this instance.
     */
    private val trackMomentSyncEngine by lazy {
        TrackMomentSyncEngine(
            CoreSessionManager.getInstance(getApplication()).getActiveOwnerId(),
            trackMomentPersistenceStore,
        )
    }
    /**
     * Built on first use from the session manager and BeatmonkeyApiClient.apiService, a different
     * service from the Navidrome one given to repository.
     */
    private val trackMomentRemoteApi by lazy {
        AuthenticatedTrackMomentRemoteApi(
            CoreSessionManager.getInstance(getApplication()),
            BeatmonkeyApiClient.apiService,
        )
    }

    private val playbackAnalyticsTracker = PlaybackAnalyticsTracker()

    private val _favoriteMoments = MutableStateFlow<List<TrackMomentSnapshot>>(emptyList())
    val favoriteMoments = _favoriteMoments.asStateFlow()

    private val _favoriteMomentKeys = MutableStateFlow<Set<String>>(emptySet())
    val favoriteMomentKeys = _favoriteMomentKeys.asStateFlow()

    private val _pendingMomentOutboxKeys = MutableStateFlow<Set<String>>(emptySet())
    val pendingMomentOutboxKeys = _pendingMomentOutboxKeys.asStateFlow()

    private val _isFavoriteMomentsLoading = MutableStateFlow(false)
    val isFavoriteMomentsLoading = _isFavoriteMomentsLoading.asStateFlow()

    private val _favoriteMomentsSyncError = MutableStateFlow<String?>(null)
    val favoriteMomentsSyncError = _favoriteMomentsSyncError.asStateFlow()

    private val _tracklist = MutableStateFlow<TracklistResponse?>(null)
    val tracklist = _tracklist.asStateFlow()
    private val _isIncompleteTracklist = MutableStateFlow(false)
    val isIncompleteTracklist = _isIncompleteTracklist.asStateFlow()
    private val _isTracklistLoading = MutableStateFlow(false)
    val isTracklistLoading = _isTracklistLoading.asStateFlow()
    private val _tracklistError = MutableStateFlow<String?>(null)
    val tracklistError = _tracklistError.asStateFlow()
    private val _tracklistOwnerId = MutableStateFlow<String?>(null)
    val tracklistOwnerId = _tracklistOwnerId.asStateFlow()
    /**
     * incrementAndGet on an AtomicLong is atomic, so two coroutines calling it at once on
     * different threads always get distinct values, for example 1 and 2, never 1 twice.
     */
    private val tracklistRequestSeq = AtomicLong(0)
    private var tracklistFetchJob: Job? = null
    private val pinsRequestSeq = AtomicLong(0)
    private var pinsFetchJob: Job? = null

    private val _pendingPlayRequest = MutableStateFlow<PendingPlayRequest?>(null)
    val pendingPlayRequest = _pendingPlayRequest.asStateFlow()

    private val _currentQueue = MutableStateFlow<List<LivesetItem>>(emptyList())
    val currentQueue: StateFlow<List<LivesetItem>> = _currentQueue.asStateFlow()
    
    private val _currentTrackPins = MutableStateFlow<List<PinItem>>(emptyList())
    val currentTrackPins: StateFlow<List<PinItem>> = _currentTrackPins.asStateFlow()
    
    private val _isStarredLoading = MutableStateFlow(false)
    val isStarredLoading = _isStarredLoading.asStateFlow()

    private val _jwtToken = MutableStateFlow("")
    val jwtToken: StateFlow<String> = _jwtToken.asStateFlow()

    @Volatile
    private var observedPlaybackIdentity: ObservedPlaybackIdentity? = null

    @Volatile
    private var confirmedPlaybackIdentity: PlaybackPersistencePolicy.Identity? = null

    @Volatile
    private var activeTracklistOwnerId: String? = null
    private var sharedSetJob: Job? = null
    private var sharedSetRequested = false

    // Playback control actions
    private val _playbackAction = MutableSharedFlow<PlaybackAction>(extraBufferCapacity = 64)
    /**
     * With no replay, only collectors subscribed at the moment of emission receive an action, and
     * emissions made while nobody is subscribed are dropped. extraBufferCapacity of 64 lets
     * tryEmit succeed until 64 actions are queued for a slow collector.
     */
    val playbackAction = _playbackAction.asSharedFlow()

    companion object {
        private const val TAG = "LivesetViewModel"
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so every property
     * declared above is already set when this block starts.
     */
    init {
        // The lambda forwards the id and the timestamp in seconds to createRecordingShareUrl, so
        // RecordingShareLinks builds its URLs through this instance.
        RecordingShareLinks.setCreator { id, timestampSeconds ->
            createRecordingShareUrl(id, timestampSeconds)
        }

        // Observe Wi-Fi connectivity for automatic favorite downloads
        registerWifiMonitor()

        // Load auto-download preference
        viewModelScope.launch(Dispatchers.IO) {
            // Called inside the IO coroutine so this work stays off the thread that constructs the
            // ViewModel.
            val enabled = NavidromeClient.preferencesManager.getAutoDownloadFavoritesOnWifiAsync()
            // MutableStateFlow is thread-safe, so setting value from an IO thread is allowed, and
            // collectors receive it on their own dispatchers.
            _autoDownloadFavoritesOnWifi.value = enabled
            // The coordinator is updated after the flow, so an observer can see the new value
            // briefly before the coordinator does.
            autoDownloadCoordinator.syncAutoDownloadEnabled(enabled)
        }

        // Runs right away, on the constructing thread, without waiting for the preference
        // coroutine launched above.
        refreshTrackMomentStateFlows()

        
        fetchDiscoverDJs()
        fetchDiscoverAlbums()
        fetchSpotlight()
        checkAuthStatus()
    }

    // Festival logo cache-busters per festival
    private val festivalLogoCacheBusters = ConcurrentHashMap<String, Long>()

}
