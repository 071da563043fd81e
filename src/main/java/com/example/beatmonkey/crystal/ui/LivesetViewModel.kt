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
import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.example.beatmonkey.crystal.data.AutoDownloadTrigger
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.data.DownloadOrigin
import com.example.beatmonkey.crystal.data.FavoriteAutoDownloadPolicy
import com.example.beatmonkey.crystal.data.FavoritesMerger
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.data.ShareIdentityClient
import com.example.beatmonkey.crystal.data.ShareRecordingRequest
import com.example.beatmonkey.crystal.data.SpotlightFetchResult
import com.example.beatmonkey.crystal.data.TrackMomentIdentity
import com.example.beatmonkey.crystal.data.TrackMomentIntent
import com.example.beatmonkey.crystal.data.TrackMomentPlaybackPolicy
import com.example.beatmonkey.crystal.data.buildRecordingShareUrl
import com.example.beatmonkey.crystal.data.isDefinitiveMissingSong
import com.example.beatmonkey.crystal.data.resolveSpotlightFetchResult
import com.example.beatmonkey.crystal.data.toRequestDto
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.GoogleAuthHelper
import com.example.beatmonkey.crystal.util.PendingDownloadStore
import com.example.beatmonkey.crystal.util.Sanitizer
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Extending AndroidViewModel provides getApplication() for the lazy builders below and a
 * viewModelScope whose launched work is cancelled when the model is cleared.
 */
class LivesetViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One repository is created per ViewModel, bound to NavidromeClient.apiService at construction
     * time.
     */
    internal val repository = LivesetRepository(NavidromeClient.apiService)
    private val _spotlightItem = MutableStateFlow<SpotlightItem?>(null)
    val spotlightItem: StateFlow<SpotlightItem?> = _spotlightItem.asStateFlow()

    internal val _savedPlaybackState = MutableStateFlow(SavedPlaybackState())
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

    internal val _festivalGroups = MutableStateFlow<List<FestivalGroup>>(emptyList())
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

    internal val _currentPlayingSet = MutableStateFlow<LivesetItem?>(null)
    val currentPlayingSet = _currentPlayingSet.asStateFlow()

    internal val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * Being a Set, repeated ids collapse into one entry, and assigning a set equal to the current
     * one emits nothing because StateFlow conflates equal values.
     */
    private val _favoriteIds = MutableStateFlow<Set<String>>(emptySet())
    val favoriteIds = _favoriteIds.asStateFlow()

    internal val _favoriteTracks = MutableStateFlow<List<LivesetItem>>(emptyList())
    val favoriteTracks = _favoriteTracks.asStateFlow()

    internal val _downloadedTracks = MutableStateFlow<List<LivesetItem>>(emptyList())
    val downloadedTracks = _downloadedTracks.asStateFlow()

    internal val _downloadedTrackItems = MutableStateFlow<List<OfflineStorage.DownloadedTrack>>(emptyList())
    val downloadedTrackItems = _downloadedTrackItems.asStateFlow()

    internal val _downloadStatusMap = MutableStateFlow<Map<String, DownloadStatus>>(emptyMap())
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
    internal val autoDownloadCoordinator = FavoriteAutoDownloadCoordinator<Network>()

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

    internal val _tracklist = MutableStateFlow<TracklistResponse?>(null)
    val tracklist = _tracklist.asStateFlow()
    internal val _isIncompleteTracklist = MutableStateFlow(false)
    val isIncompleteTracklist = _isIncompleteTracklist.asStateFlow()
    internal val _isTracklistLoading = MutableStateFlow(false)
    val isTracklistLoading = _isTracklistLoading.asStateFlow()
    internal val _tracklistError = MutableStateFlow<String?>(null)
    val tracklistError = _tracklistError.asStateFlow()
    private val _tracklistOwnerId = MutableStateFlow<String?>(null)
    val tracklistOwnerId = _tracklistOwnerId.asStateFlow()
    /**
     * incrementAndGet on an AtomicLong is atomic, so two coroutines calling it at once on
     * different threads always get distinct values, for example 1 and 2, never 1 twice.
     */
    internal val tracklistRequestSeq = AtomicLong(0)
    /**
     * Holds the running fetch so the next fetch can cancel it.
     */
    internal var tracklistFetchJob: Job? = null
    private val pinsRequestSeq = AtomicLong(0)
    private var pinsFetchJob: Job? = null

    internal val _pendingPlayRequest = MutableStateFlow<PendingPlayRequest?>(null)
    val pendingPlayRequest = _pendingPlayRequest.asStateFlow()

    private val _currentQueue = MutableStateFlow<List<LivesetItem>>(emptyList())
    val currentQueue: StateFlow<List<LivesetItem>> = _currentQueue.asStateFlow()
    
    private val _currentTrackPins = MutableStateFlow<List<PinItem>>(emptyList())
    val currentTrackPins: StateFlow<List<PinItem>> = _currentTrackPins.asStateFlow()
    
    private val _isStarredLoading = MutableStateFlow(false)
    val isStarredLoading = _isStarredLoading.asStateFlow()

    private val _jwtToken = MutableStateFlow("")
    val jwtToken: StateFlow<String> = _jwtToken.asStateFlow()

    /**
     * Volatile so that the value written on one thread is seen by the tracklist coroutine and by
     * callers on other threads.
     */
    @Volatile
    internal var observedPlaybackIdentity: ObservedPlaybackIdentity? = null

    @Volatile
    internal var confirmedPlaybackIdentity: PlaybackPersistencePolicy.Identity? = null

    /**
     * Read inside the coroutine to confirm that no other set has taken ownership before state is
     * cleared.
     */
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
        RecordingShareLinks.creator = { id, timestampSeconds ->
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
    internal val festivalLogoCacheBusters = ConcurrentHashMap<String, Long>()

    /*
     * Holds the screen's UI state as read-only StateFlows over private mutable flows, and loads the
     * tracklist for the set being played. Set ids are compared through an equivalence where a
     * single-song album and its only song count as the same set, using the album-song map and the
     * observed playback identity. fetchTracklist claims a request token, resets the tracklist state
     * and launches a coroutine that runs fetchTracklistBody. Each step rechecks that the target set is
     * still active and the token still current, so a replaced fetch writes nothing.
     */
    /** True when the album is known to hold more than one song. */
    internal fun isKnownMultiSongAlbum(albumId: String?): Boolean {
        // Null, empty or whitespace-only ids are never multi-song albums.
        val normalizedAlbumId = albumId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val albumSongs = _albumSongsMap.value[normalizedAlbumId]
        if (albumSongs != null && albumSongs.size > 1) {
            return true
        }
        // Falls back to playback metadata when the map has no entry. For example, identity albumId
        // "a" with albumSongCount 3 gives true for "a"; a null count is treated as 0 and gives
        // false.
        val identity = observedPlaybackIdentity ?: return false
        return identity.albumId == normalizedAlbumId && (identity.albumSongCount ?: 0) > 1
    }

    /**
     * Two ids are equivalent when they are equal, or when one is a single-song album
     * whose only song is the other, or when both belong to the observed playback identity.
     */
    fun areSetIdsEquivalent(idA: String?, idB: String?): Boolean {
        // Both ids are trimmed; a blank id on either side is never equivalent, not even to another
        // blank id.
        val first = idA?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val second = idB?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        if (first == second) {
            return true
        }
        val songsByAlbum = _albumSongsMap.value
        val firstSongs = songsByAlbum[first]
        // With the map {"alb": [song "s1"]}, ("alb", "s1") is equivalent here and ("s1", "alb") by
        // the mirrored check below; an album with two songs never matches either song.
        if (firstSongs != null && firstSongs.size == 1 && firstSongs[0].id.trim() == second) {
            return true
        }
        val secondSongs = songsByAlbum[second]
        if (secondSongs != null && secondSongs.size == 1 && secondSongs[0].id.trim() == first) {
            return true
        }
        val identity = observedPlaybackIdentity ?: return false
        // The selection id and song id of current playback count as aliases even when they differ.
        val playbackIds = listOfNotNull(identity.selectionId, identity.songId)
        if (first in playbackIds && second in playbackIds) {
            return true
        }
        // Only a playback album known to hold exactly one song joins the alias group, so a
        // multi-song album is never equated with one of its tracks.
        if (identity.albumId != null && identity.albumSongCount == 1) {
            val aliasIds = listOfNotNull(identity.selectionId, identity.songId, identity.albumId)
            if (first in aliasIds && second in aliasIds) {
                return true
            }
        }
        return false
    }

    /**
     * False when no owner is recorded, when the owner is a different set, or when the owner only
     * holds an error, so callers refetch in those cases.
     */
    fun isTracklistCurrentFor(setId: String?): Boolean {
        val normalizedSetId = setId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val ownerId = activeTracklistOwnerId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        if (!areSetIdsEquivalent(ownerId, normalizedSetId)) {
            return false
        }
        return _tracklist.value != null || _isTracklistLoading.value
    }

    /** Finds another id under which the tracklist of the same single-song set may be cached. */
    internal fun resolveTracklistCacheAliasId(primaryId: String?): String? {
        // Looks in three places in order: this id's own album entry, an album whose only song is
        // this id, then the observed playback identity.
        val normalizedId = primaryId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val songsByAlbum = _albumSongsMap.value
        songsByAlbum[normalizedId]
            ?.takeIf { it.size == 1 }
            ?.firstOrNull()
            ?.id
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it != normalizedId }
            ?.let { return it }
        // Reverse lookup. If several single-song albums hold this song, the first entry in the
        // map's iteration order wins.
        songsByAlbum.entries
            .firstOrNull { (_, songs) -> songs.size == 1 && songs[0].id.trim() == normalizedId }
            ?.key
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it != normalizedId }
            ?.let { return it }

        val identity = observedPlaybackIdentity ?: return null
        if (identity.albumSongCount == 1 &&
            (normalizedId == identity.selectionId ||
                normalizedId == identity.songId ||
                normalizedId == identity.albumId)
        ) {
            // Candidates are tried in the order album, song, selection. The id itself and any
            // known multi-song album are skipped, so a song's cache is never aliased to a whole
            // album.
            listOfNotNull(identity.albumId, identity.songId, identity.selectionId)
                .firstOrNull { candidate -> candidate != normalizedId && !isKnownMultiSongAlbum(candidate) }
                ?.let { return it }
        }
        // When selection and song differ, each maps to the other, unless the selection is the
        // album id or is known to be a multi-song album.
        if (identity.selectionId != null && identity.songId != null && identity.selectionId != identity.songId) {
            if (normalizedId == identity.selectionId) {
                return identity.songId
            }
            if (normalizedId == identity.songId &&
                identity.selectionId != identity.albumId &&
                !isKnownMultiSongAlbum(identity.selectionId)
            ) {
                return identity.selectionId
            }
            return null
        }
        return null
    }

    internal fun matchesObservedPlaybackIdentity(setId: String?): Boolean {
        // With no observed identity, every id matches, so fetches are allowed before playback
        // metadata arrives.
        val identity = observedPlaybackIdentity ?: return true
        val normalizedSetId = setId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val knownIds = listOfNotNull(identity.selectionId, identity.songId)
        if (knownIds.any { knownId -> normalizedSetId == knownId || areSetIdsEquivalent(normalizedSetId, knownId) }) {
            return true
        }

        val albumId = identity.albumId ?: return false
        // When playback ids exist but the album is not known to be single-song, an album-id match
        // is accepted only if the map shows exactly one song equal to songId. A missing entry
        // becomes an empty list, which fails this test.
        if (knownIds.isNotEmpty() && identity.albumSongCount != 1) {
            val playlistSongs = _albumSongsMap.value[albumId].orEmpty()
            if (playlistSongs.size != 1 ||
                (identity.songId != null && playlistSongs.first().id.trim() != identity.songId)
            ) {
                return false
            }
        }
        return normalizedSetId == albumId || areSetIdsEquivalent(normalizedSetId, albumId)
    }

    internal fun isTracklistTargetStillActive(targetSetId: String?): Boolean {
        // Observed playback identity takes priority over the current-set flow whenever it is
        // present.
        if (observedPlaybackIdentity != null) {
            return matchesObservedPlaybackIdentity(targetSetId)
        }
        val currentSetId = _currentPlayingSet.value?.id?.trim()?.takeIf(String::isNotEmpty)
        // Nothing playing means any target is allowed.
        if (currentSetId == null) return true
        return targetSetId != null && areSetIdsEquivalent(currentSetId, targetSetId)
    }

    fun fetchTracklist(tracklistUrl: String = "", set: LivesetItem? = null) {
        val sourceSet = set ?: _currentPlayingSet.value
        val setId = sourceSet?.id?.trim()?.takeIf(String::isNotEmpty)

        // The target is no longer playing. Tracklist state is cleared only if the current owner is
        // stale too; a live owner's tracklist is left untouched.
        if (!isTracklistTargetStillActive(setId)) {
            val activeOwnerId = activeTracklistOwnerId
            if (activeOwnerId == null || !isTracklistTargetStillActive(activeOwnerId)) {
                val hadTracklistState = _tracklist.value != null ||
                    _isTracklistLoading.value ||
                    _tracklistError.value != null ||
                    activeOwnerId != null
                // Skips the clear when no state exists, which avoids needless flow emissions.
                if (hadTracklistState) {
                    clearTracklist()
                }
            }
            return
        }

        // The token is taken before the old job is cancelled, so if the old coroutine resumes its
        // sequence check fails and it exits without writing.
        val requestId = tracklistRequestSeq.incrementAndGet()
        tracklistFetchJob?.cancel()
        tracklistFetchJob = null
        activeTracklistOwnerId = setId
        _tracklistOwnerId.value = setId
        // Reset before launching so observers see an empty, loading tracklist at once.
        _tracklist.value = null
        _isIncompleteTracklist.value = false
        _isTracklistLoading.value = true
        _tracklistError.value = null
        tracklistFetchJob = viewModelScope.launch {
            // setId is null when no set was passed and nothing is playing; the error is then
            // reported from inside the coroutine.
            if (setId.isNullOrBlank()) {
                _tracklistError.value = "Tracklist unavailable"
                _isTracklistLoading.value = false
                return@launch
            }
            fetchTracklistBody(tracklistUrl, sourceSet, setId, requestId)
        }
    }

    /*
     * Holds liveset UI state as StateFlows: the playing set, the play queue and pending play request,
     * a set's tracklist, and the favorite track moments of the signed-in owner. Tracklist work is
     * guarded by a request sequence number and an owner id. Every clear or submission increments the
     * number and cancels the previous job, so a coroutine whose captured number no longer matches
     * leaves the state alone. Track edits go to the tracklist flow first and then to the offline
     * cache, keyed by owner id. Logout clears local session and moment state at once, then invalidates
     * the remote session on the IO dispatcher.
     */
    /**
     * Returns the set's own URL when it has one. Otherwise it asks the discovery service, using
     * the festival name (or the title when that is blank) and the DJ name. If the lookup fails or
     * finds nothing, it matches keywords in the lowercased title, DJ and festival text.
     */
    suspend fun resolveTracklistUrl(set: LivesetItem): String? {
        if (!set.tracklistUrl.isNullOrBlank()) return set.tracklistUrl
        val effectiveTitle = set.festivalName.ifBlank { set.title }
        val effectiveArtist = set.djName.ifBlank { "" }
        try {
            val resp = RetrofitClient.discoveryApiService.resolveTracklistUrl(
                effectiveTitle,
                effectiveArtist
            )
            if (resp.found && !resp.tracklistUrl.isNullOrBlank()) return resp.tracklistUrl
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not caught by the generic handler below
            // and logged as a failure.
            throw e
        } catch (e: Exception) {
            Log.e("LivesetViewModel", "resolveTracklistUrl failed: ${e.message}")
        }
        // Fixed fallback paths for specific sets when the lookup returns nothing
        val combined = "${set.title} ${set.djName} ${set.festivalName}".lowercase()
        return when {
            // Each branch needs the DJ keyword plus one location keyword. For example, DJ
            // "Westend" with festival "EDC" skips this branch and matches the second one.
            combined.contains("tinlicker") && (combined.contains("quantumvalley") || combined.contains("edc") || combined.contains("las vegas")) ->
                "/tracklist/1247p129/tinlicker-quantumvalley-edc-las-vegas-united-states-2026-05-17.html"
            combined.contains("westend") && (combined.contains("cosmicmeadow") || combined.contains("edc") || combined.contains("las vegas")) ->
                "/tracklist/xh6t5uk/westend-cosmicmeadow-edc-las-vegas-united-states-2026-05-15.html"
            else -> ""
        }
    }

    fun clearTracklist() {
        // The sequence is bumped before cancelling, so a fetch that is still running sees a stale
        // number even if cancellation reaches it late.
        tracklistRequestSeq.incrementAndGet()
        tracklistFetchJob?.cancel()
        tracklistFetchJob = null
        activeTracklistOwnerId = null
        _tracklistOwnerId.value = null
        _tracklist.value = null
        _tracklistError.value = null
        _isIncompleteTracklist.value = false
        _isTracklistLoading.value = false
    }

    fun submitManualTracklistUrl(setId: String, manualUrl: String, set: LivesetItem? = null) {
        if (manualUrl.isBlank()) return
        // A blank id becomes null, which lets the lookup below accept the playing set whatever its
        // id is.
        val safeId = setId.trim().ifEmpty { null }
        val currentPlayingSet = _currentPlayingSet.value
        // An explicit set wins. The playing set is used only when no id was given or its id
        // matches.
        val targetSet = set ?: currentPlayingSet?.takeIf { safeId == null || areSetIdsEquivalent(it.id, safeId) }
        // Uses the target set's trimmed id and falls back to the trimmed argument, which may be
        // null.
        val targetSetId = targetSet?.id?.trim()?.ifEmpty { null } ?: safeId
        if (!isTracklistTargetStillActive(targetSetId)) return

        // The new number is taken before the old job is cancelled, so the old job can no longer
        // pass its sequence check.
        val seq = tracklistRequestSeq.incrementAndGet()
        tracklistFetchJob?.cancel()
        tracklistFetchJob = null
        activeTracklistOwnerId = targetSetId
        _tracklistOwnerId.value = targetSetId
        _isTracklistLoading.value = true
        _tracklistError.value = null
        tracklistFetchJob = viewModelScope.launch {
            submitManualTracklistUrlRequest(targetSet, manualUrl, this@LivesetViewModel, seq, targetSetId.orEmpty())
        }
    }

    fun updateTracklistTrack(trackIndex: Int, resolvedArtist: String, resolvedTitle: String, albumId: String? = null) {
        val current = _tracklist.value ?: return
        val safeOverrideId = albumId?.trim()?.ifEmpty { null }
        // Owner of the loaded tracklist, or the playing set's id when no owner is recorded.
        val activeTargetId = activeTracklistOwnerId?.trim()?.ifEmpty { null }
            ?: _currentPlayingSet.value?.id?.trim()?.ifEmpty { null }
        if (!isTracklistTargetStillActive(activeTargetId)) return
        if (safeOverrideId != null) {
            if (!isTracklistTargetStillActive(safeOverrideId)) return
            // An album id that differs from the active target is rejected, so an edit cannot land
            // on another set's tracklist.
            if (activeTargetId != null && !areSetIdsEquivalent(safeOverrideId, activeTargetId)) return
        }
        // Match by list index or by the 1-based track number
        val updatedTracks = current.tracks.mapIndexed { i, track ->
            if (i == trackIndex || (track.track_number ?: track.position) == trackIndex + 1) {
                // With trackIndex 2, the third entry is rewritten, and so is any entry whose
                // track_number (or position, when that is null) equals 3. More than one row can
                // therefore change.
                track.copy(
                    artist = resolvedArtist,
                    title = resolvedTitle,
                    title_raw = "$resolvedArtist - $resolvedTitle"
                )
            } else {
                track
            }
        }
        val updatedResponse = current.copy(tracks = updatedTracks)
        _tracklist.value = updatedResponse

        val saveAlbumId = safeOverrideId ?: activeTargetId
        // When the override differs from the active target, the active id becomes the alias unless
        // it is a known multi-song album. In every other case the alias comes from
        // resolveTracklistCacheAliasId.
        val cacheAliasId = if (safeOverrideId != null && activeTargetId != null && safeOverrideId != activeTargetId) {
            if (!isKnownMultiSongAlbum(activeTargetId)) activeTargetId else null
        } else {
            resolveTracklistCacheAliasId(saveAlbumId)
        }
        // The primary cache id is the override or the active id. The active id replaces it when it
        // names a known multi-song album.
        OfflineStorage.saveTracklistCacheForSet(
            getApplication(),
            updatedResponse,
            saveAlbumId?.takeIf { !isKnownMultiSongAlbum(it) } ?: activeTargetId,
            cacheAliasId
        )
    }

    fun setCurrentQueue(queue: List<LivesetItem>) {
        _currentQueue.value = queue
    }

    fun clearPendingPlayRequest() {
        _pendingPlayRequest.value = null
    }

    fun setPendingPlayRequest(request: PendingPlayRequest) {
        _pendingPlayRequest.value = request
    }

    private fun resolveCurrentOwnerId(
        context: Context = getApplication(),
        jwtFallback: String? = null
    ): String? {
        // Prefers the owner id stored in the session. Otherwise it takes the given JWT or the
        // stored one and returns null when both are blank or the token is expired. If neither
        // applies, it returns the owner id read from the token.
        val sessionManager = CoreSessionManager.getInstance(context.applicationContext)
        val activeOwnerId = sessionManager.getActiveOwnerId()?.ifBlank { null }
        if (activeOwnerId != null) return activeOwnerId
        val jwt = (jwtFallback?.ifBlank { null } ?: _jwtToken.value.ifBlank { null }) ?: return null
        if (sessionManager.isJwtExpired(jwt)) return null
        return sessionManager.extractOwnerIdFromJwt(jwt)?.ifBlank { null }
    }

    private fun refreshTrackMomentStateFlows() {
        val ownerId = trackMomentSyncEngine.activeOwnerId
        // With no active owner, all three moment flows are emptied. Otherwise they are copied from
        // the sync engine, with outbox entries reduced to their moment keys.
        if (ownerId.isNullOrBlank()) {
            _favoriteMoments.value = emptyList()
            _favoriteMomentKeys.value = emptySet()
            _pendingMomentOutboxKeys.value = emptySet()
            return
        }
        _favoriteMoments.value = trackMomentSyncEngine.getActiveUiMoments()
        _favoriteMomentKeys.value = trackMomentSyncEngine.getActiveUiMomentKeys()
        _pendingMomentOutboxKeys.value =
            trackMomentSyncEngine.getPendingOutboxForOwner(ownerId).map { it.momentKey }.toSet()
    }

    fun switchTrackMomentOwner(newOwnerId: String?): Long {
        // Returns the engine's switch result unchanged. A null or blank id clears the loading flag
        // and the error. A real owner gets an error message only while its outbox still holds
        // entries.
        val switchResult = trackMomentSyncEngine.switchActiveAccount(newOwnerId?.ifBlank { null })
        if (newOwnerId.isNullOrBlank()) {
            _isFavoriteMomentsLoading.value = false
            _favoriteMomentsSyncError.value = null
        } else {
            _favoriteMomentsSyncError.value = if (trackMomentSyncEngine.getPendingOutboxForOwner(newOwnerId).isEmpty()) {
                null
            } else {
                "Wachtende wijzigingen in outbox voor synchronisatie"
            }
        }
        // Refreshed last so the flows reflect the owner that was just switched to.
        refreshTrackMomentStateFlows()
        return switchResult
    }

    fun logout(context: Context = getApplication()) {
        val requestContext = context.applicationContext
        // The invalidated session is kept so the background call below can use it after local
        // state is cleared.
        val session = CoreSessionManager.getInstance(requestContext).invalidateSession()
        switchTrackMomentOwner(null)
        _jwtToken.value = ""
        _authState.value = AuthState.LoggedOut
        // Local state is signed out before this launch, so the UI does not wait on the remote
        // call.
        viewModelScope.launch(Dispatchers.IO) {
            invalidateRemoteSession(session)
        }
    }

    /*
     * Keeps the favorite track-moment state flows in step with a sync engine that queues local add and
     * remove intents per owner and talks to a remote API. Each entry point first makes the engine's
     * active owner match the resolved owner, then captures the engine's generation. Background work
     * re-checks owner and generation after every suspending step and drops its results once either has
     * moved on. The favorite check reads the shared key set first and falls back to scanning the
     * moment list, so both flows must be refreshed together after any engine change.
     */
    /**
     * Switches or refreshes owner state synchronously on the caller's thread, then runs the
     * flush-then-pull pass in the background. Errors surface through the error flow rather than a
     * return value.
     */
    fun syncTrackMomentFavorites(context: Context?) {
        // A null context falls back to the application, so owner resolution always receives a
        // non-null context.
        val appContext = context?.applicationContext ?: getApplication<Application>()
        val ownerId = resolveCurrentOwnerId(appContext)
        // A null or blank owner clears the engine's owner and returns without any network work.
        if (ownerId.isNullOrBlank()) {
            switchTrackMomentOwner(null)
            return
        }

        if (trackMomentSyncEngine.activeOwnerId != ownerId) {
            switchTrackMomentOwner(ownerId)
        } else {
            refreshTrackMomentStateFlows()
        }
        // Read after a possible switch, so the launched pass compares against the generation this
        // call left in place.
        val requestGeneration = trackMomentSyncEngine.currentGeneration

        viewModelScope.launch(Dispatchers.IO) {
            trackMomentSyncMutex.withLock {
                // Skip when the owner changed or a newer generation started meanwhile
                if (
                    trackMomentSyncEngine.activeOwnerId != ownerId ||
                    trackMomentSyncEngine.currentGeneration != requestGeneration
                ) {
                    // Returning here leaves the loading flag untouched, because a newer pass owns
                    // it.
                    return@withLock
                }
                // Set only after the staleness check has passed, which pairs it with the guarded
                // reset in the finally block.
                _isFavoriteMomentsLoading.value = true
                try {
                    // Flush outbox intents BEFORE pulling state from server
                    val flushResult = trackMomentSyncEngine.flushOutboxForOwner(
                        ownerId = ownerId,
                        remoteApi = trackMomentRemoteApi,
                        expectedGeneration = requestGeneration,
                    )

                    // Only proceed if owner and generation are still valid
                    if (
                        trackMomentSyncEngine.activeOwnerId == ownerId &&
                        trackMomentSyncEngine.currentGeneration == requestGeneration
                    ) {
                        refreshTrackMomentStateFlows()
                        // Now pull server snapshot after local outbox is flushed
                        val pullResult = trackMomentSyncEngine.syncAllServerPagesForOwner(
                            ownerId = ownerId,
                            expectedGeneration = requestGeneration,
                            remoteApi = trackMomentRemoteApi,
                        )
                        // Only proceed if owner and generation are still valid
                        if (
                            trackMomentSyncEngine.activeOwnerId == ownerId &&
                            trackMomentSyncEngine.currentGeneration == requestGeneration
                        ) {
                            refreshTrackMomentStateFlows()
                            // Counted after the refresh that follows the pull, so it reflects
                            // intents still queued after this pass's flush.
                            val pendingCount = _pendingMomentOutboxKeys.value.size
                            // The error is cleared only when both steps succeeded and the outbox
                            // is empty. A successful pull with intents still pending still reports
                            // a status.
                            if (flushResult.isSuccess && pullResult.isSuccess && pendingCount == 0) {
                                _favoriteMomentsSyncError.value = null
                            } else {
                                // A pull failure takes precedence over a flush failure. For
                                // example, if the flush fails and the pull succeeds, the flush's
                                // exception is the one reported.
                                val failure = pullResult.exceptionOrNull() ?: flushResult.exceptionOrNull()
                                // The session-expired message wins over the offline-queue message.
                                // That wins over the exception text, and the generic text is last.
                                // For example, a plain network failure with 2 pending gives the
                                // offline message with count 2.
                                _favoriteMomentsSyncError.value = when {
                                    failure is CoreSessionManager.ReauthRequiredException ->
                                        "Sessie verlopen — log opnieuw in om track-favorieten te synchroniseren"
                                    pendingCount > 0 ->
                                        "Offline opgeslagen ($pendingCount in wachtrij voor synchronisatie)"
                                    failure != null ->
                                        failure.localizedMessage?.takeIf { it.isNotBlank() }
                                            ?: "Kon track-favorieten niet synchroniseren met server"
                                    else ->
                                        "Kon track-favorieten niet synchroniseren met server"
                                }
                            }
                        }
                    }
                } finally {
                    // The guard runs even when an exception escapes. A pass made stale mid-flight
                    // leaves the flag for the current pass to clear.
                    if (
                        trackMomentSyncEngine.activeOwnerId == ownerId &&
                        trackMomentSyncEngine.currentGeneration == requestGeneration
                    ) {
                        _isFavoriteMomentsLoading.value = false
                    }
                }
            }
        }
    }

    /**
     * An invalid start time is never reported as favorited, regardless of stored keys.
     */
    fun isTrackMomentFavorited(snapshot: TrackMomentSnapshot): Boolean {
        if (!TrackMomentIdentity.isValidStartSeconds(snapshot.startSeconds)) {
            return false
        }
        // Both the resolved key and the locally computed key are tried, so a moment matches
        // whether it was stored under either form.
        val rawKey = TrackMomentIdentity.resolveMomentKey(snapshot)
        val localKey = TrackMomentIdentity.computeLocalMomentKey(snapshot)
        val keys = _favoriteMomentKeys.value
        if (rawKey in keys || localKey in keys) {
            return true
        }
        // The fallback scan covers list entries whose keys are not in the key set. A stored key
        // that is trimmed and non-empty is compared to both computed keys. Otherwise, entries with
        // a valid start are matched by recomputing their local key.
        return _favoriteMoments.value.any { moment ->
            val momentRawKey = moment.momentKey
                ?.let { TrackMomentIdentity.trimPythonWhitespace(it) }
                ?.takeIf { it.isNotEmpty() }
            if (momentRawKey != null && (momentRawKey == rawKey || momentRawKey == localKey)) {
                return@any true
            }
            TrackMomentIdentity.isValidStartSeconds(moment.startSeconds) &&
                TrackMomentIdentity.computeLocalMomentKey(moment) == localKey
        }
    }

    /**
     * Returns true when an intent was queued, not when the server accepted it. False means a
     * validation failure, with the reason placed in the error flow.
     */
    fun toggleTrackMomentFavorite(snapshot: TrackMomentSnapshot): Boolean {
        // When no owner is resolved, the engine's current owner is used, so a toggle can still
        // queue for the last known owner.
        val ownerId = resolveCurrentOwnerId() ?: trackMomentSyncEngine.activeOwnerId
        if (ownerId.isNullOrBlank()) {
            _favoriteMomentsSyncError.value = "Log in om track-momenten te bewaren"
            return false
        }
        if (!TrackMomentIdentity.isValidStartSeconds(snapshot.startSeconds)) {
            _favoriteMomentsSyncError.value = "Ongeldige cue-tijd voor dit track-moment"
            return false
        }
        if (trackMomentSyncEngine.activeOwnerId != ownerId) {
            switchTrackMomentOwner(ownerId)
        }
        val expectedGeneration = trackMomentSyncEngine.currentGeneration

        // The direction is taken from the current flows, so a toggle reflects whatever the last
        // refresh published.
        val currentlyFav = isTrackMomentFavorited(snapshot)
        val intent = if (currentlyFav) TrackMomentIntent.REMOVE else TrackMomentIntent.ADD
        // Only additions need a song-scoped identity. A favorite lacking one can still be removed.
        if (intent == TrackMomentIntent.ADD && !TrackMomentIdentity.hasSongScopedIdentity(snapshot)) {
            _favoriteMomentsSyncError.value = "Track-moment mist een geldig song-ID"
            return false
        }
        trackMomentSyncEngine.enqueueLocalIntent(
            ownerId = ownerId,
            intent = intent,
            snapshot = snapshot,
        )
        // The refresh runs before the async flush, so the UI shows the queued change immediately.
        refreshTrackMomentStateFlows()
        flushTrackMomentOutboxAsync(ownerId, expectedGeneration)
        return true
    }

    /**
     * Always queues a removal without checking the favorited state or the song identity, unlike
     * the toggle. Returns true once the intent is queued.
     */
    fun removeTrackMomentFavorite(snapshot: TrackMomentSnapshot): Boolean {
        val ownerId = resolveCurrentOwnerId() ?: trackMomentSyncEngine.activeOwnerId
        if (ownerId.isNullOrBlank()) {
            _favoriteMomentsSyncError.value = "Log in om track-favorieten te wijzigen"
            return false
        }
        if (!TrackMomentIdentity.isValidStartSeconds(snapshot.startSeconds)) {
            _favoriteMomentsSyncError.value = "Ongeldige cue-tijd voor dit track-moment"
            return false
        }
        if (trackMomentSyncEngine.activeOwnerId != ownerId) {
            switchTrackMomentOwner(ownerId)
        }
        val expectedGeneration = trackMomentSyncEngine.currentGeneration

        trackMomentSyncEngine.enqueueLocalIntent(
            ownerId = ownerId,
            intent = TrackMomentIntent.REMOVE,
            snapshot = snapshot,
        )
        refreshTrackMomentStateFlows()
        flushTrackMomentOutboxAsync(ownerId, expectedGeneration)
        return true
    }

    /*
     * Plays saved track moments and pushes queued track-moment changes to a remote API in the
     * background, reporting progress through user-facing status text. A flush runs on the IO
     * dispatcher under a mutex. It checks the sync engine's owner and generation both before and after
     * the remote call, so results from a stale session are dropped. Playback resolves a playable item
     * from the moment's IDs and then publishes it as a pending play request.
     */
    private fun flushTrackMomentOutboxAsync(ownerId: String, expectedGeneration: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // Checking again after the flush matters because the owner or generation can change
            // while the remote call is suspended.
            trackMomentSyncMutex.withLock {
                // Skip if the owner or generation changed before the flush started.
                if (trackMomentSyncEngine.activeOwnerId != ownerId ||
                    trackMomentSyncEngine.currentGeneration != expectedGeneration
                ) {
                    return@withLock
                }
                val result = trackMomentSyncEngine.flushOutboxForOwner(ownerId, trackMomentRemoteApi, expectedGeneration)
                // Ignore the result if the owner or generation changed during the flush.
                if (trackMomentSyncEngine.activeOwnerId != ownerId ||
                    trackMomentSyncEngine.currentGeneration != expectedGeneration
                ) {
                    return@withLock
                }
                // Refreshing first means the pending count below reflects whatever this refresh
                // stores, not the count from before the flush.
                refreshTrackMomentStateFlows()
                val pendingCount = _pendingMomentOutboxKeys.value.size
                // For example, success with 0 pending gives null. Success with 3 pending falls
                // through to the else branch with a null error and shows the queued message with
                // 3.
                _favoriteMomentsSyncError.value = if (result.isSuccess && pendingCount == 0) {
                    null
                } else {
                    when (val error = result.exceptionOrNull()) {
                        is CoreSessionManager.ReauthRequiredException -> {
                            "Sessie verlopen — log opnieuw in om wijzigingen te synchroniseren ($pendingCount in wachtrij)"
                        }
                        else -> {
                            // A failure with nothing pending shows the exception's message if it
                            // is non-blank, otherwise a generic fallback.
                            if (pendingCount > 0) "Lokaal opgeslagen ($pendingCount in wachtrij voor synchronisatie)"
                            else error?.localizedMessage?.takeIf { it.isNotBlank() } ?: "Synchronisatie van track-favorieten mislukt"
                        }
                    }
                }
            }
        }
    }

    // ── Track Moments ──────────────────────────────────────────

    fun playFavoriteMoment(moment: TrackMomentSnapshot, openPlayer: Boolean = true) {
        val playbackRequest = TrackMomentPlaybackPolicy.buildPlaybackRequest(moment)
        // The cue position is kept only when both flags hold; otherwise it is null and playback
        // starts without a seek.
        val startPositionMs = playbackRequest.startPositionMs.takeIf {
            playbackRequest.canSeekToCue && playbackRequest.shouldTriggerSeek
        }
        // Candidate ordering: media ID first, then set ID.
        val candidateIds = listOfNotNull(
            moment.mediaId.trim().takeIf { it.isNotEmpty() },
            moment.setId.trim().takeIf { it.isNotEmpty() }
        ).distinct()
        // If both IDs are blank, the error is set and no coroutine is launched.
        if (candidateIds.isEmpty()) {
            _favoriteMomentsSyncError.value = "Geen set- of media-ID gekoppeld aan dit track-moment"
            return
        }
        viewModelScope.launch {
            val item = resolveMomentPlayableItem(moment, candidateIds)
            // An "al-" item id means the set could not be loaded.
            if (item.id.startsWith("al-")) {
                _favoriteMomentsSyncError.value = "Kon set niet laden — controleer verbinding"
                return@launch
            }
            _pendingPlayRequest.value = PendingPlayRequest(
                item,
                startPositionMs,
                openPlayer,
                null,
                if (playbackRequest.canSeekToCue) {
                    "favorite_moment"
                } else {
                    "favorite_moment_set_only"
                },
                moment
            )
        }
    }

    /*
     * Resolves a track moment to a playable LivesetItem, using view-model state flows as local caches
     * before asking the repository over the network. The downloaded, favourite, current-set and
     * saved-playback flows are only read here, and every network branch builds a stream URL through
     * NavidromeClient. The first source that yields an item ends the search.
     */
    /**
     * Finds a playable item for a track moment by trying, in order: the current set, downloaded
     * tracks, songs, albums, favourites, the saved playback state and share tokens, and finally
     * falls back to streaming the first candidate id.
     */
    private suspend fun resolveMomentPlayableItem(moment: TrackMomentSnapshot, candidateIds: List<String>): LivesetItem {
        // The return inside let exits the whole resolver, not just the lambda.
        _currentPlayingSet.value?.takeIf { it.id in candidateIds }?.let { return it }
        _downloadedTracks.value.firstOrNull { it.id in candidateIds && it.audioUrl.startsWith("file:") }?.let { return it }
        // Ids starting with "al-" are not looked up as songs. For example, with ["al-7", "s-3"]
        // only "s-3" reaches getSong, and the first success returns immediately.
        candidateIds.forEach { id ->
            if (!id.startsWith("al-")) {
                repository.getSong(id).onSuccess { song ->
                    return LivesetItem(
                        id = song.id,
                        title = song.title.ifBlank { moment.setTitle ?: "Liveset" },
                        djName = song.artist ?: moment.djName ?: "Unknown DJ",
                        festivalName = song.album ?: moment.setTitle ?: "",
                        year = song.year?.toString() ?: "",
                        durationSeconds = song.duration?.toLong() ?: 3600L,
                        coverUrl = NavidromeClient.getCoverArtUrl(song.coverArt ?: song.albumId ?: song.id, 300),
                        audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                    )
                }
            }
        }
        // Every id, including song ids that just failed, is tried as an album. The track is picked
        // by trimmed mediaId, then trimmed setId, then the first song. An empty album exits only
        // the lambda, so the loop moves on to the next id.
        candidateIds.forEach { id ->
            repository.getAlbumFull(id).onSuccess { (album, songs) ->
                val song = songs.firstOrNull { it.id == moment.mediaId.trim() }
                    ?: songs.firstOrNull { it.id == moment.setId.trim() }
                    ?: songs.firstOrNull()
                    ?: return@onSuccess
                // A downloaded copy of the chosen track wins over building a stream URL.
                val downloaded = _downloadedTracks.value.firstOrNull { it.id == song.id && it.audioUrl.startsWith("file:") }
                if (downloaded != null) return downloaded
                return LivesetItem(
                    id = song.id,
                    title = song.title.ifEmpty { album.name },
                    djName = song.artist ?: album.artist ?: moment.djName ?: "Unknown DJ",
                    festivalName = album.name,
                    year = album.year?.toString() ?: "",
                    durationSeconds = (song.duration ?: album.duration ?: 3600).toLong(),
                    coverUrl = NavidromeClient.getCoverArtUrl(song.coverArt ?: album.coverArt ?: song.albumId ?: song.id, 300),
                    audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                )
            }
        }
        _favoriteTracks.value.firstOrNull { it.id in candidateIds }?.let { return it }
        // A saved item with an empty audioUrl is ignored. A kept "file:" URL is reused, and any
        // other URL is rebuilt as a fresh authenticated stream URL.
        _savedPlaybackState.value.takeIf { it.albumId in candidateIds }?.toLivesetItem()
            ?.takeIf { it.audioUrl.isNotEmpty() }?.let { saved ->
                return saved.copy(audioUrl = if (saved.audioUrl.startsWith("file:")) saved.audioUrl else NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to saved.id)))
            }
        // Tokens are tried in order, and a failed resolve becomes null so the next token is tried.
        val resolvedSong = candidateIds.firstNotNullOfOrNull { token ->
            repository.resolveShareToken(token).getOrNull()
        } ?: run {
            // candidateIds must be non-empty here, because first() throws on an empty list.
            val fallbackToken = candidateIds.first()
            return LivesetItem(
                id = fallbackToken,
                title = (moment.setTitle?.takeIf { it.isNotBlank() } ?: "Liveset"),
                djName = moment.djName?.takeIf { it.isNotBlank() } ?: "Beatmonkey",
                festivalName = moment.setTitle?.takeIf { it.isNotBlank() } ?: "",
                year = "",
                durationSeconds = 3600L,
                coverUrl = NavidromeClient.getCoverArtUrl(fallbackToken, 300),
                audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to fallbackToken))
            )
        }
        // Uses the same defaults as the song branch, except that the title falls back only when it
        // is empty, not when it is blank.
        return LivesetItem(
            id = resolvedSong.id,
            title = resolvedSong.title.ifEmpty { moment.setTitle ?: "Liveset" },
            djName = resolvedSong.artist ?: moment.djName ?: "Unknown DJ",
            festivalName = resolvedSong.album ?: moment.setTitle ?: "",
            year = resolvedSong.year?.toString() ?: "",
            durationSeconds = resolvedSong.duration?.toLong() ?: 3600L,
            coverUrl = NavidromeClient.getCoverArtUrl(resolvedSong.coverArt ?: resolvedSong.albumId ?: resolvedSong.id, 300),
            audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to resolvedSong.id))
        )
    }

    /*
     * Keeps the offline-download state for livesets and decides when favourite sets are fetched
     * automatically over Wi-Fi. The coroutine and network-callback code here calls OfflineStorage for
     * disk reads and writes, and passes lambdas into FavoriteAutoDownloadCoordinator, which chooses
     * what to start. Every download goes through launchDownloadJob, which writes progress into a
     * per-set status map and refreshes the downloaded lists when a download succeeds. Wi-Fi gain and
     * loss come from a ConnectivityManager callback and an on-demand active-network check, and both
     * reach the coordinator through handleWifiAvailable and handleWifiLost. Playback starts are
     * reported separately, with whatever access token can be found.
     */
    fun trackStart(
        trackId: String,
        setId: String?,
        mediaId: String?,
        momentKey: String?,
        startSeconds: Int?,
        source: String,
        eventId: String
    ) {
        // recordStart returning null ends the call here, so no network request is made for an
        // event it rejects.
        val event = playbackAnalyticsTracker.recordStart(
            eventId = eventId,
            trackId = trackId,
            setId = setId,
            mediaId = mediaId,
            momentKey = momentKey,
            startSeconds = startSeconds,
            source = source
        ) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // Token order: a valid session token first; on failure, this cached value, then the
            // stored JWT if the cached one is blank.
            val token = try {
                CoreSessionManager.getInstance(getApplication<Application>()).getValidAccessToken()
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled scope stops instead of falling back to
                // another token.
                if (e is CancellationException) throw e
                val t = _jwtToken.value
                if (t.isBlank()) NavidromeClient.preferencesManager.getJwtTokenAsync() else t
            }
            // With no usable token the event is dropped rather than sent without credentials.
            if (token.isBlank()) return@launch
            BeatmonkeyApiClient.trackStart(token, event.toRequestDto())
        }
    }

    fun loadDownloadedTracks(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            reloadDownloadedTracks(context)
        }
    }

    /**
     * The default looks up capabilities from the manager; onCapabilitiesChanged passes the live
     * ones instead. A null network or null capabilities is never eligible.
     */
    private fun isNetworkWifiEligible(
        cm: ConnectivityManager,
        network: Network?,
        capabilities: NetworkCapabilities? = network?.let { cm.getNetworkCapabilities(it) }
    ): Boolean = network != null &&
        capabilities != null &&
        FavoriteAutoDownloadPolicy.isWifiEligible(
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        )

    /**
     * Returns the active network only when it passes the Wi-Fi eligibility check; no
     * ConnectivityManager or no active network gives null.
     */
    internal fun resolveActiveWifiNetwork(context: Context): Network? {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val network = cm.activeNetwork ?: return null
        return network.takeIf { isNetworkWifiEligible(cm, it) }
    }

    private fun registerWifiMonitor() {
        val appContext = getApplication<Application>()
        // Any failure getting the service, like a missing service, quietly skips monitoring.
        val cm = try {
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        } catch (_: Throwable) {
            null
        } ?: return

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (isNetworkWifiEligible(cm, network)) {
                    handleWifiAvailable(appContext, network)
                }
            }

            // An eligible network only triggers the coordinator when it differs from its current
            // one, so repeated capability updates on the same Wi-Fi do not start the same work
            // again. Losing eligibility counts as a loss only for the network the coordinator is
            // using.
            override fun onCapabilitiesChanged(network: Network, liveCapabilities: NetworkCapabilities) {
                if (isNetworkWifiEligible(cm, network, liveCapabilities)) {
                    if (autoDownloadCoordinator.currentWifiNetwork() != network) {
                        handleWifiAvailable(appContext, network)
                    }
                    return
                }

                if (autoDownloadCoordinator.currentWifiNetwork() == network) {
                    handleWifiLost(appContext, network)
                }
            }

            // Every loss is passed on; handleWifiLost lets the coordinator decide whether the
            // network mattered.
            override fun onLost(network: Network) {
                handleWifiLost(appContext, network)
            }
        }

        try {
            // The request already filters to Wi-Fi with internet, yet the callbacks still check
            // eligibility, because the policy also looks at the cellular transport.
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback
            )
            wifiNetworkCallback = callback
        } catch (e: Exception) {
            Log.w("LivesetViewModel", "Unable to register Wi-Fi monitor for auto-downloads", e)
        }
    }

    private fun unregisterWifiMonitor() {
        val callback = wifiNetworkCallback ?: return
        // Cleared before unregistering so a repeat call returns early even if unregistering
        // throws.
        wifiNetworkCallback = null
        try {
            val cm = getApplication<Application>()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
            // Teardown errors are ignored.
        }
    }

    internal fun currentFavoriteTracksSnapshot(context: Context): List<LivesetItem> {
        val cached = _favoriteTracks.value
        return if (cached.isNotEmpty()) cached else OfflineStorage.getFavoriteTracks(context)
    }

    private fun handleWifiAvailable(context: Context, network: Network) {
        val appContext = context.applicationContext
        // The favourites snapshot may read storage, so it is taken inside the IO coroutine, not on
        // the callback thread.
        viewModelScope.launch(Dispatchers.IO) {
            autoDownloadCoordinator.onWifiAvailable(
                network = network,
                pendingFavorites = currentFavoriteTracksSnapshot(appContext),
                isDownloaded = { setId -> OfflineStorage.isDownloaded(appContext, setId) },
                launchDownload = { set, origin, boundNetwork ->
                    launchDownloadJob(appContext, set, origin, boundNetwork)
                }
            )
        }
    }

    private fun handleWifiLost(context: Context, network: Network) {
        val appContext = context.applicationContext
        // Runs synchronously on the callback thread; the coordinator returns the set ids whose
        // downloads it cancelled for this network.
        val cancelledIds = autoDownloadCoordinator.onWifiLost(network)
        if (cancelledIds.isNotEmpty()) {
            resetCancelledDownloadStatuses(appContext, cancelledIds)
        }
    }

    internal fun resetCancelledDownloadStatuses(context: Context, cancelledIds: List<String>) {
        if (cancelledIds.isEmpty()) return
        // Works on a copy and publishes once. Only sets missing from disk go back to
        // NOT_DOWNLOADED: if cancelled ids are a and b and a finished writing first, only b is
        // reset.
        val mutableStatuses = _downloadStatusMap.value.toMutableMap()
        for (setId in cancelledIds) {
            if (!OfflineStorage.isDownloaded(context, setId)) {
                mutableStatuses[setId] = DownloadStatus.NOT_DOWNLOADED
            }
        }
        _downloadStatusMap.value = mutableStatuses
    }

    /**
     * Starts pending favorite auto-downloads when auto-download is enabled and the active
     * network is eligible Wi-Fi.
     */
    fun onAppActiveWifiCheck(context: Context) {
        // Without enabled auto-download, no Wi-Fi lookup is done at all.
        if (!autoDownloadCoordinator.isAutoDownloadEnabled) return
        val appContext = context.applicationContext
        resolveActiveWifiNetwork(appContext)?.let { network ->
            handleWifiAvailable(appContext, network)
        }
    }

    /**
     * Updates the "favorites auto-download on Wi-Fi" preference and persists it
     * in the background on the IO dispatcher.
     */
    fun setAutoDownloadFavoritesOnWifi(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        _autoDownloadFavoritesOnWifi.value = enabled
        // Storage failures are logged and not rethrown, so the in-memory flag can stay ahead of
        // the stored value; cancellation is still rethrown.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                applyAutoDownloadFavoritesOnWifi(enabled, this@LivesetViewModel, appContext)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Log.w("LivesetViewModel", "Failed to persist autoDownloadFavoritesOnWifi", e)
            }
        }
    }

    private fun requestAutoDownloadForFavorites(
        context: Context,
        favorites: List<LivesetItem>,
        trigger: AutoDownloadTrigger
    ) {
        val appContext = context.applicationContext
        // Network resolution is passed as a lambda so the coordinator looks up Wi-Fi only when it
        // actually needs a network.
        autoDownloadCoordinator.triggerPendingFavorites(
            trigger = trigger,
            favorites = favorites,
            isDownloaded = { setId -> OfflineStorage.isDownloaded(appContext, setId) },
            resolveCurrentWifi = { resolveActiveWifiNetwork(appContext) },
            launchDownload = { set, origin, network ->
                launchDownloadJob(appContext, set, origin, network)
            }
        )
    }

    internal fun requestAutoDownload(
        context: Context,
        set: LivesetItem,
        trigger: AutoDownloadTrigger
    ) {
        val appContext = context.applicationContext
        // Marked AUTOMATIC and given a Wi-Fi resolver, so the coordinator can bind the download to
        // eligible Wi-Fi.
        autoDownloadCoordinator.requestDownload(
            set = set,
            origin = DownloadOrigin.AUTOMATIC,
            isDownloaded = { setId -> OfflineStorage.isDownloaded(appContext, setId) },
            resolveCurrentWifi = { resolveActiveWifiNetwork(appContext) },
            launchDownload = { download, origin, boundNetwork ->
                launchDownloadJob(appContext, download, origin, boundNetwork)
            }
        )
    }

    internal fun launchDownloadJob(
        appContext: Context,
        set: LivesetItem,
        origin: DownloadOrigin,
        boundNetwork: Network?
    ): Job {
        // Set before the coroutine starts, so observers see DOWNLOADING as soon as the job is
        // returned.
        _downloadStatusMap.value = _downloadStatusMap.value + (set.id to DownloadStatus.DOWNLOADING)
        return viewModelScope.launch(Dispatchers.IO) {
            launchDownloadJob(this, appContext, set, origin, boundNetwork)
        }
    }

    fun startDownload(context: Context, set: LivesetItem) {
        val appContext = context.applicationContext
        // A set already on disk gets no new job; its status and the lists are refreshed instead.
        if (OfflineStorage.isDownloaded(appContext, set.id)) {
            // Already downloaded: mark it in the status map and refresh the downloaded lists
            _downloadStatusMap.value = _downloadStatusMap.value + (set.id to DownloadStatus.DOWNLOADED)
            val updated = OfflineStorage.getDownloadedTracks(appContext)
            _downloadedTrackItems.value = updated
            _downloadedTracks.value = updated.map { it.toLivesetItem() }
            return
        }
        // Manual requests give no Wi-Fi resolver, so the coordinator gets no bound network for
        // them, unlike automatic ones.
        autoDownloadCoordinator.requestDownload(
            set = set,
            origin = DownloadOrigin.MANUAL,
            isDownloaded = { setId -> OfflineStorage.isDownloaded(appContext, setId) },
            resolveCurrentWifi = { null },
            launchDownload = { download, origin, boundNetwork ->
                launchDownloadJob(appContext, download, origin, boundNetwork)
            }
        )
    }

    /**
     * A retry takes the same path, so a set that finished after a failure is only marked
     * DOWNLOADED, not downloaded again.
     */
    fun retryDownload(context: Context, set: LivesetItem) = startDownload(context, set)

    /*
     * Holds the live-set player's screen state and turns user actions and player reports into flows,
     * saved progress and server requests. Play and skip actions go out on a buffered shared flow,
     * while skips and resumes also post a pending play request built from the current queue or the
     * saved state. Saved progress lives in one in-memory state flow mirrored to the "playback_state"
     * preferences file, and on pause past ten seconds a queue snapshot is uploaded on the IO
     * dispatcher. Player-reported identities are kept in volatile fields so tracklist state can be
     * dropped when it no longer matches what is actually playing. Song metadata fetched by id patches
     * both the current set and the saved state.
     */
    fun setCurrentPlayingSet(set: LivesetItem?) {
        // Captured before the overwrite so the later checks can tell a new set from a re-selection
        // of the same one.
        val previousSetId = _currentPlayingSet.value?.id
        _currentPlayingSet.value = set
        // The set id is passed as both set and album id, and the audio URL is cleared until
        // playback reports one.
        DiagnosticsStore.updateSelection(
            albumId = set?.id,
            songId = set?.id,
            songCount = null,
        )
        if (set != null) {
            // Tracklist and metadata refresh run only when the id changed, but pins are fetched
            // again even when the same set is selected again.
            if (previousSetId != set.id) clearTracklist()
            fetchPinsForTrack(set.id)
            if (previousSetId != set.id) {
                refreshRestoredSetMetadata(set.id)
            }
        } else {
            clearTracklist()
            // Bumping the sequence before cancelling means a pins request started earlier no
            // longer carries the latest number, and the pins list is emptied to match the missing
            // set.
            pinsRequestSeq.incrementAndGet()
            pinsFetchJob?.cancel()
            pinsFetchJob = null
            _currentTrackPins.value = emptyList()
        }
    }

    fun togglePlayPause() {
        _playbackAction.tryEmit(PlaybackAction.TogglePlayPause)
        // Flipped locally at once instead of waiting for the player; setIsPlaying later overwrites
        // it with the reported state.
        _isPlaying.value = !_isPlaying.value
    }

    /**
     * The action is emitted even when the queue lookup below finds nothing to do.
     */
    fun skipToPrevious() {
        _playbackAction.tryEmit(PlaybackAction.SkipToPrevious)
        val queue = _currentQueue.value
        val current = _currentPlayingSet.value
        if (current == null || queue.isEmpty()) return
        // With queue [A, B, C] and current B, idx is 1 and A is requested from position 0; at A
        // (idx 0) or when the current set is not in the queue (idx -1) no request is made.
        val idx = queue.indexOfFirst { it.id == current.id }
        if (idx > 0) {
            val prevSet = queue[idx - 1]
            _pendingPlayRequest.value = PendingPlayRequest(prevSet, 0L, false, queue)
        }
    }

    fun skipToNext() {
        _playbackAction.tryEmit(PlaybackAction.SkipToNext)
        val queue = _currentQueue.value
        val current = _currentPlayingSet.value
        if (current == null || queue.isEmpty()) return
        val idx = queue.indexOfFirst { it.id == current.id }
        // With queue [A, B, C], current B gives idx 1 < 2 so C is requested; at C idx equals size
        // minus one and nothing happens.
        if (idx >= 0 && idx < queue.size - 1) {
            val nextSet = queue[idx + 1]
            _pendingPlayRequest.value = PendingPlayRequest(nextSet, 0L, false, queue)
        }
    }

    fun setIsPlaying(playing: Boolean) {
        _isPlaying.value = playing
    }
    
    /**
     * Save the playback state of the given item.
     */
    fun savePlaybackState(context: Context, item: LivesetItem, positionMs: Long, isPlaying: Boolean) {
        // Integer division truncates, so 12999 ms is stored as 12 seconds while positionMs keeps
        // the exact value.
        val positionSeconds = positionMs / 1000
        val state = SavedPlaybackState(
            albumId = item.id,
            albumName = item.title,
            artistName = item.djName,
            festivalName = item.festivalName,
            year = item.year,
            durationSeconds = item.durationSeconds,
            coverUrl = item.coverUrl,
            audioUrl = item.audioUrl,
            positionSeconds = positionSeconds,
            positionMs = positionMs,
            isPlaying = isPlaying,
            timestamp = System.currentTimeMillis()
        )
        
        _savedPlaybackState.value = state
        
        // Only a pause past ten seconds triggers an upload: 9500 ms is kept local only, 12000 ms
        // is also sent to the server.
        if (!isPlaying && positionMs > 10000L) {
            savePlayQueueToServer(item.id, positionMs)
        }
        
        // Preference errors are logged and not rethrown, so the in-memory state above stays
        // updated even if the disk write fails.
        try {
            val prefs = context.getSharedPreferences("playback_state", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("albumId", state.albumId)
                .putString("albumName", state.albumName)
                .putString("artistName", state.artistName)
                .putString("festivalName", state.festivalName)
                .putString("year", state.year)
                .putLong("durationSeconds", state.durationSeconds)
                .putString("coverUrl", state.coverUrl)
                .putString("audioUrl", state.audioUrl)
                .putLong("positionSeconds", state.positionSeconds)
                .putLong("positionMs", state.positionMs)
                .putBoolean("isPlaying", state.isPlaying)
                .putLong("timestamp", state.timestamp)
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "Error saving playback state", e)
        }
    }

    fun updateConfirmedPlaybackIdentity(
        selectionId: String?,
        songId: String?,
        albumId: String?,
        albumSongCount: Int? = null
    ) {
        // Ids are trimmed and blank values become null, so "  " counts as absent.
        val normalizedSelectionId = selectionId?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedSongId = songId?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedAlbumId = albumId?.trim()?.takeIf { it.isNotEmpty() }
        // A zero or negative song count is treated as unknown.
        val normalizedSongCount = albumSongCount?.takeIf { it > 0 }
        confirmedPlaybackIdentity =
            if (normalizedSelectionId != null && normalizedSongId != null && normalizedAlbumId != null) {
                PlaybackPersistencePolicy.Identity(normalizedSelectionId, normalizedSongId, normalizedAlbumId)
            } else {
                null
            }
        val observed =
            if (normalizedSelectionId == null && normalizedSongId == null && normalizedAlbumId == null) {
                null
            } else {
                ObservedPlaybackIdentity(
                    normalizedSelectionId,
                    normalizedSongId,
                    normalizedAlbumId,
                    normalizedSongCount
                )
            }
        // When all three ids are absent the observed identity is cleared and the tracklist is left
        // as it is.
        observedPlaybackIdentity = observed
        if (observed == null) return
        val matchesTracklistOwner = matchesObservedPlaybackIdentity(activeTracklistOwnerId)
        val currentSelectionMatches = matchesObservedPlaybackIdentity(_currentPlayingSet.value?.id)
        // The tracklist is cleared when an owner, a loaded tracklist or a load in progress does
        // not match the observed identity, or when a current set that does not match coexists with
        // a loaded or loading tracklist.
        if ((activeTracklistOwnerId != null && !matchesTracklistOwner) ||
            (_tracklist.value != null && !matchesTracklistOwner) ||
            (_isTracklistLoading.value && !matchesTracklistOwner) ||
            (_currentPlayingSet.value != null && !currentSelectionMatches && (_tracklist.value != null || _isTracklistLoading.value))
        ) {
            clearTracklist()
        }
    }

    private fun savePlayQueueToServer(selectionId: String?, positionMs: Long) {
        // The policy may refuse a snapshot, for example without a confirmed identity, in which
        // case nothing is uploaded.
        val snapshot = PlaybackPersistencePolicy.queueSnapshot(
            selectionId = selectionId ?: return,
            positionMs = positionMs,
            confirmed = confirmedPlaybackIdentity
        ) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            savePlayQueueToServer(snapshot)
        }
    }
    
    /**
     * Restore playback from the server play queue. No-op if a shared set was requested.
     */
    fun restorePlaybackFromServer(context: Context? = null) {
        if (sharedSetRequested) return
        // The saved state is read before launching, so the restore works with the value present at
        // call time.
        val saved = _savedPlaybackState.value
        
        viewModelScope.launch {
            restorePlaybackFromServer(context, this@LivesetViewModel, saved)
        }
    }

    /**
     * Position-only update of the saved playback state.
     */
    fun updatePlaybackPosition(
        context: Context,
        positionMs: Long,
        isPlaying: Boolean? = null,
        playerSelectionId: String? = null
    ) {
        // The application context is used for the preference write, so the caller's context is not
        // held beyond this call.
        val appContext = context.applicationContext
        val current = _savedPlaybackState.value
        // The policy decides from the saved album id, the player's selection id and the play flag
        // whether this position may overwrite local state; when it refuses, neither memory, server
        // nor disk is touched.
        if (!PlaybackPersistencePolicy.canUpdateLocalPosition(current.albumId, playerSelectionId, isPlaying)) {
            return
        }

        val updated = current.copy(
            positionSeconds = positionMs / 1000,
            positionMs = positionMs,
            isPlaying = isPlaying ?: current.isPlaying,
            timestamp = System.currentTimeMillis()
        )
        _savedPlaybackState.value = updated

        if (isPlaying == false && positionMs > 10000L) {
            savePlayQueueToServer(current.albumId, positionMs)
        }
        
        // Persist position to SharedPreferences
        try {
            val prefs = appContext.getSharedPreferences("playback_state", Context.MODE_PRIVATE)
            // The stored record is updated only when it belongs to the same album, so a late
            // position report cannot be written onto another set's saved entry.
            if (prefs.getString("albumId", "") != updated.albumId) return
            val editor = prefs.edit()
                .putLong("positionSeconds", updated.positionSeconds)
                .putLong("positionMs", updated.positionMs)
                .putLong("timestamp", updated.timestamp)
            if (isPlaying != null) editor.putBoolean("isPlaying", isPlaying)
            editor.apply()
        } catch (e: Exception) {
            // Cancellation is rethrown rather than logged as an error.
            if (e is CancellationException) throw e
            Log.e(TAG, "Error updating playback position", e)
        }
    }
    
    /**
     * Restore the saved playback state.
     */
    fun restorePlaybackState(context: Context) {
        if (sharedSetRequested) return
        viewModelScope.launch {
            restorePlaybackState(context, this@LivesetViewModel)
        }
    }

    /**
     * Refresh artist/festival in the current set and saved state from the song's metadata.
     */
    fun refreshRestoredSetMetadata(albumOrSongId: String) {
        // A blank id would make a pointless lookup, so it is rejected up front.
        if (albumOrSongId.isBlank()) return
        viewModelScope.launch {
            try {
                // A failed lookup, a missing song or a blank artist ends the refresh without
                // changing anything.
                val song = repository.getSong(albumOrSongId).getOrNull() ?: return@launch
                val artist = song.artist?.takeIf { it.isNotBlank() } ?: return@launch
                val album = song.album?.takeIf { it.isNotBlank() }

                val current = _currentPlayingSet.value
                // The current set is patched only if it is still the one asked about, by either
                // the passed id or the song's own id, and only when the artist or a non-blank
                // album actually differs.
                if (current != null &&
                    (current.id == albumOrSongId || current.id == song.id) &&
                    (current.djName != artist || (album != null && current.festivalName != album))
                ) {
                    _currentPlayingSet.value = current.copy(
                        djName = artist,
                        festivalName = album ?: current.festivalName
                    )
                    Log.d(TAG, "refreshRestoredSetMetadata: artist updated to ${artist.take(60)}")
                }

                val saved = _savedPlaybackState.value
                // The saved state must match the passed id exactly; unlike the current set, the
                // song's own id is not accepted.
                if (saved.albumId == albumOrSongId &&
                    (saved.artistName != artist || (album != null && saved.festivalName != album))
                ) {
                    _savedPlaybackState.value = saved.copy(
                        artistName = artist,
                        festivalName = album ?: saved.festivalName
                    )
                    try {
                        val prefs = getApplication<Application>().getSharedPreferences("playback_state", Context.MODE_PRIVATE)
                        // Only the changed fields are written, and the festival name only when an
                        // album was found.
                        prefs.edit().apply {
                            putString("artistName", artist)
                            if (album != null) putString("festivalName", album)
                        }.apply()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error persisting refreshed artist", e)
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the scope can stop the coroutine; other failures
                // only log a warning.
                if (e is CancellationException) throw e
                Log.w(TAG, "refreshRestoredSetMetadata failed", e)
            }
        }
    }
    
    /**
     * Start playback from the saved state.
     */
    fun resumePlayback(openPlayer: Boolean = false) {
        val savedState = _savedPlaybackState.value
        if (savedState.albumId.isNotEmpty()) {
            // Prefers the exact millisecond position and falls back to whole seconds: positionMs 0
            // with positionSeconds 42 resumes at 42000 ms.
            val resumePositionMs = if (savedState.positionMs > 0) {
                savedState.positionMs
            } else {
                savedState.positionSeconds * 1000L
            }
            Log.d(TAG, "Resuming playback: albumId=${savedState.albumId}, positionMs=$resumePositionMs, wasPlaying=${savedState.isPlaying}")
            playAlbum(
                albumId = savedState.albumId,
                startPositionMs = resumePositionMs,
                openPlayer = openPlayer
            )
        }
    }
    
    /**
     * Resume the current set, or the saved state when no set is current.
     */
    fun resumePlaybackIfNeeded() {
        val currentSelected = _currentPlayingSet.value
        // Prefer the current set over the saved state.
        val item = currentSelected ?: _savedPlaybackState.value.toLivesetItem()
        // A null item means neither a current set nor a usable saved state exists; the saved album
        // id is then checked directly.
        if (item != null) {
            _currentPlayingSet.value = item
            val saved = _savedPlaybackState.value
            // Uses the same millisecond-then-seconds fallback as resumePlayback.
            val positionMs = if (saved.positionMs > 0) saved.positionMs else saved.positionSeconds * 1000L
            // No queue is passed here, unlike the skip requests.
            _pendingPlayRequest.value = PendingPlayRequest(item, positionMs, false)
        } else if (_savedPlaybackState.value.albumId.isNotEmpty()) {
            resumePlayback(openPlayer = false)
        }
    }

    override fun onCleared() {
        // Runs before the base class cleanup.
        unregisterWifiMonitor()
        super.onCleared()
    }

    /*
     * Restores saved favourites, downloads and the Wi-Fi auto-download setting into the view model's
     * state flows, keeps each favourite toggle consistent across memory, OfflineStorage and the
     * download coordinator, hands festival logo uploads to a background task, and checks stored
     * credentials to decide between logging in and logging out. The download status map is keyed by
     * track id and only holds entries for favourite tracks.
     */
    /**
     * The application context is used even when a caller passes a context, so the launched
     * coroutine does not hold on to a passed Activity.
     */
    fun loadOfflineData(context: Context? = null) {
        val resolvedContext = context?.applicationContext ?: getApplication<Application>()
        viewModelScope.launch {
            // The flag is read on the IO dispatcher and handed to the coordinator before any
            // favourite download is requested further down.
            val enabled = withContext(Dispatchers.IO) { NavidromeClient.preferencesManager.getAutoDownloadFavoritesOnWifiAsync() }
            _autoDownloadFavoritesOnWifi.value = enabled
            autoDownloadCoordinator.syncAutoDownloadEnabled(enabled)
            restorePlaybackState(resolvedContext)
            restorePlaybackFromServer(resolvedContext)

            // These storage reads are not wrapped in withContext, so they run on viewModelScope's
            // main dispatcher.
            val savedFavIds = OfflineStorage.getFavoriteIds(resolvedContext)
            val savedFavTracks = OfflineStorage.getFavoriteTracks(resolvedContext)
            val savedDownloads = OfflineStorage.getDownloadedTracks(resolvedContext)
            _favoriteIds.value = savedFavIds
            _favoriteTracks.value = savedFavTracks
            _downloadedTrackItems.value = savedDownloads
            // Downloads are kept in two forms: the raw storage records and their LivesetItem
            // mapping.
            _downloadedTracks.value = savedDownloads.map { it.toLivesetItem() }
            // Only saved favourites get a status. A file on disk wins over an active coordinator
            // job, so a track that is both downloaded and active reports DOWNLOADED. A downloaded
            // track that is not a favourite gets no entry.
            _downloadStatusMap.value = savedFavTracks.associate { item ->
                item.id to when {
                    OfflineStorage.isDownloaded(resolvedContext, item.id) -> DownloadStatus.DOWNLOADED
                    autoDownloadCoordinator.isActive(item.id) -> DownloadStatus.DOWNLOADING
                    else -> DownloadStatus.NOT_DOWNLOADED
                }
            }
            requestAutoDownloadForFavorites(resolvedContext, savedFavTracks, AutoDownloadTrigger.LOCAL_RESTORE)
            fetchStarredItems(resolvedContext)
            val ownerId = resolveCurrentOwnerId(resolvedContext)
            // The owner is switched only when the engine's active owner differs. A null owner
            // therefore also causes a switch away from a non-null one.
            if (trackMomentSyncEngine.activeOwnerId != ownerId) {
                switchTrackMomentOwner(ownerId)
            } else {
                refreshTrackMomentStateFlows()
            }
            // Favourite moments are synced only for a non-blank owner.
            if (!ownerId.isNullOrBlank()) {
                syncTrackMomentFavorites(resolvedContext)
            }
        }
    }

    /**
     * Works on copies, so the flows receive new collections and the previous values stay
     * untouched.
     */
    fun toggleFavorite(context: Context, set: LivesetItem) {
        // Optimistisch sofort im UI umschalten
        val currentIds = _favoriteIds.value.toMutableSet()
        val currentTracks = _favoriteTracks.value.toMutableList()
        val wasFav = currentIds.contains(set.id)

        // Unfavouriting clears the id from memory and storage, drops its status entry and cancels
        // any coordinator download for it.
        if (wasFav) {
            currentIds.remove(set.id)
            currentTracks.removeAll { it.id == set.id }
            OfflineStorage.removeFavoriteId(context, set.id)
            OfflineStorage.removeFavoriteTrack(context, set.id)
            _downloadStatusMap.value = _downloadStatusMap.value - set.id
            autoDownloadCoordinator.cancelDownload(set.id)
        } else {
            currentIds.add(set.id)
            // For example, if ids lack A but the list is [B, A], the result is [A, B], with one
            // entry per id.
            currentTracks.removeAll { it.id == set.id } // Sicherstellen, dass kein Duplikat
            currentTracks.add(0, set) // Neue Tracks ganz oben einfügen
            OfflineStorage.addFavoriteId(context, set.id)
            OfflineStorage.addFavoriteTrack(context, set)
            // The same precedence as at load applies: on disk first, then an active job.
            _downloadStatusMap.value = _downloadStatusMap.value + (
                set.id to when {
                    OfflineStorage.isDownloaded(context, set.id) -> DownloadStatus.DOWNLOADED
                    autoDownloadCoordinator.isActive(set.id) -> DownloadStatus.DOWNLOADING
                    else -> DownloadStatus.NOT_DOWNLOADED
                }
            )
        }
        // The flows are published after the local storage writes and before the background work
        // starts.
        _favoriteIds.value = currentIds
        _favoriteTracks.value = currentTracks

        // wasFav tells toggleFavoriteOnServer which direction the toggle went. It runs on IO after
        // the UI has already changed.
        viewModelScope.launch(Dispatchers.IO) {
            toggleFavoriteOnServer(
                isFav = wasFav,
                set = set,
                context = context,
                model = this@LivesetViewModel
            )
        }
    }

    /**
     * Returns at once. onResult is passed unchanged to uploadFestivalLogoInternal on Dispatchers.IO,
     * and this method never switches back to the main thread for it.
     */
    fun uploadFestivalLogo(
        context: Context,
        festivalName: String,
        imageUri: Uri,
        onResult: (Boolean) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            uploadFestivalLogoInternal(
                context = context,
                imageUri = imageUri,
                festivalName = festivalName,
                onResult = onResult
            )
        }
    }


    /**
     * A blank JWT leaves _jwtToken as it was. Authentication here depends on username and password
     * only, and the token's presence is merely reported to DiagnosticsStore.
     */
    private fun checkAuthStatus() {
        viewModelScope.launch {
            val jwt = NavidromeClient.preferencesManager.getJwtTokenAsync()
            val hasToken = jwt.isNotBlank()
            if (hasToken) _jwtToken.value = jwt

            val username = NavidromeClient.preferencesManager.getUsernameAsync()
            val password = NavidromeClient.preferencesManager.getPasswordAsync()
            val serverUrl = NavidromeClient.preferencesManager.getServerUrlAsync()

            val hasUsername = username.isNotBlank()
            val hasPassword = password.isNotBlank()
            DiagnosticsStore.updateAuthStatus(
                hasJwt = hasToken,
                hasSubsonicUser = hasUsername,
                hasSubsonicPassword = hasPassword,
                credentialsSaved = hasUsername && hasPassword
            )
            if (hasUsername && hasPassword) {
                // The owner is derived from the JWT just read, which may be blank. A null result
                // leaves the sync engine unchanged before login.
                val resolvedOwnerId = resolveCurrentOwnerId(jwtFallback = jwt)
                if (resolvedOwnerId != null) {
                    if (trackMomentSyncEngine.activeOwnerId != resolvedOwnerId) {
                        switchTrackMomentOwner(resolvedOwnerId)
                    } else {
                        refreshTrackMomentStateFlows()
                    }
                }
                // ifEmpty, not ifBlank, is used, so a whitespace-only stored URL is passed on as
                // is; only an empty one falls back to the fixed default.
                val baseUrl = serverUrl.ifEmpty { "https://music.example" }
                login(baseUrl, username, password)
            } else {
                // If either credential is missing, the owner is cleared and the state becomes
                // LoggedOut, even when a token exists.
                switchTrackMomentOwner(null)
                _authState.value = AuthState.LoggedOut
            }
        }
    }

    /*
     * Drives Google sign-in and per-track pin loading for the UI. loginWithGoogle runs one coroutine
     * that gets a Google ID token and trades it at the backend for a JWT and Subsonic credentials. It
     * then pings Navidrome with those credentials, stores the credentials and token, sets up the owner
     * session and publishes LoggedIn. Any failure along the way ends in AuthError with a sanitized
     * message, and diagnostics are updated at each step to show how far the flow got.
     * fetchPinsForTrack uses the JWT kept in memory by login, or the stored one, and drops results
     * from superseded requests.
     */
    fun loginWithGoogle(context: Context) {
        viewModelScope.launch {
            // Cleared first so flags from an earlier attempt do not mix with this one.
            DiagnosticsStore.resetAuthStatus()
            DebugLogger.log("ViewModel", "loginWithGoogle aangeroepen")
            DebugLogger.log("ViewModel", "AuthState -> Authenticating")
            _authState.value = AuthState.Authenticating
            DebugLogger.log("ViewModel", "Token ophalen via GoogleAuthHelper...")

            val tokenResult = GoogleAuthHelper.getGoogleIdToken(context)
            DebugLogger.log("ViewModel", "Token result: ${if (tokenResult.isSuccess) "OK" else "FAILED"}")
            tokenResult.onSuccess { idToken ->
                DebugLogger.log("ViewModel", "loginWithGoogleToken op backend aanroepen...")
                val start = System.currentTimeMillis()
                val responseResult = BeatmonkeyApiClient.loginWithGoogleToken(idToken)
                // Measures only the backend exchange, not the Google token step.
                val duration = System.currentTimeMillis() - start

                responseResult.onSuccess { response ->
                    DiagnosticsStore.recordApiEvent("loginWithGoogleToken", "OK", duration, httpStatusCode = 200)
                    DebugLogger.log("ViewModel", "Backend login met Google gelukt")

                    // Missing fields become empty strings, so the later checks only need
                    // isNotEmpty.
                    val jwtToken = response.jwtToken ?: ""
                    val email = response.email ?: ""

                    val subsonicUser = response.subsonicUser
                    val subsonicPass = response.subsonicPass

                    val authenticated = jwtToken.isNotEmpty()
                    val subsonicUserPresent = !subsonicUser.isNullOrBlank()
                    val subsonicPassPresent = !subsonicPass.isNullOrBlank()

                    // backendAuthenticated is true because the backend call itself succeeded, even
                    // when the JWT is empty.
                    DiagnosticsStore.updateAuthStatus(
                        ssoSucceeded = true,
                        hasJwt = authenticated,
                        hasSubsonicUser = subsonicUserPresent,
                        hasSubsonicPassword = subsonicPassPresent
                    )

                    // Both Subsonic fields are required and blank counts as missing. For example,
                    // a present user with a blank password fails here, before any ping is sent.
                    if (!subsonicUserPresent || !subsonicPassPresent) {
                        val errMsg = "Subsonic account niet gekoppeld aan Google login (ontbrekende Subsonic gebruikersnaam of wachtwoord)"
                        DebugLogger.log("GoogleAuth", "Login mislukt: $errMsg (userPresent=$subsonicUserPresent, passPresent=$subsonicPassPresent)")
                        DiagnosticsStore.updateAuthStatus(credentialsSaved = false, subsonicPingSucceeded = false)
                        _authState.value = AuthState.AuthError(errMsg)
                        // Ends the whole coroutine, so no token is saved and LoggedIn is never
                        // set.
                        return@launch
                    } else {
                        DebugLogger.log("GoogleAuth", "Navidrome verbinding testen (ping) voor geauthenticeerde gebruiker...")
                        // Credentials are saved only after this ping succeeds, so stored
                        // credentials are always ones that passed authentication.
                        val navidromeResult = NavidromeClient.testConnection(
                            "https://media-server.example",
                            subsonicUser!!,
                            subsonicPass!!
                        )

                        if (navidromeResult.isFailure) {
                            val err = Sanitizer.sanitize(
                                navidromeResult.exceptionOrNull()?.message ?: "Navidrome authenticatie mislukt"
                            )
                            DebugLogger.log("GoogleAuth", "Navidrome ping mislukt: $err")
                            DiagnosticsStore.updateAuthStatus(credentialsSaved = false, subsonicPingSucceeded = false)

                            // Network-level failures are matched by substrings of the sanitized
                            // message. A message containing "Unable to resolve host" gives the
                            // unreachable-server text. Any other error, such as a rejected
                            // password, gives the generic authentication text with the detail
                            // appended.
                            val displayError = if (err.contains("Unable to resolve host") ||
                                err.contains("Failed to connect") ||
                                err.contains("ConnectException")
                            ) {
                                "Navidrome server niet bereikbaar. Controleer je netwerkverbinding."
                            } else {
                                "Navidrome authenticatie mislukt: $err"
                            }
                            _authState.value = AuthState.AuthError(displayError)
                            return@launch
                        } else {
                            DebugLogger.log("GoogleAuth", "Navidrome authenticatie geslaagd")
                            NavidromeClient.preferencesManager.saveCredentials(
                                "https://media-server.example",
                                subsonicUser,
                                subsonicPass
                            )
                        }
                    }

                    // With an empty JWT, no session is set up and the owner is switched to null.
                    if (jwtToken.isNotEmpty()) {
                        _jwtToken.value = jwtToken
                        NavidromeClient.preferencesManager.saveJwtToken(jwtToken)

                        val session = CoreSessionManager.getInstance(context.applicationContext)
                        val sessionBootstrap = session.establishSessionFromLogin(jwtToken)
                        // The owner id comes from the JWT first. If that is null or blank, it
                        // falls back to the session's active owner, but only when bootstrap
                        // succeeded. A JWT with no owner and a failed bootstrap gives null.
                        val ownerId = session.extractOwnerIdFromJwt(jwtToken)?.takeIf { it.isNotBlank() }
                            ?: if (sessionBootstrap.isSuccess) session.getActiveOwnerId() else null
                        // Pending downloads resume only when the session was set up and an owner
                        // is known. Otherwise the owner is still switched, possibly to null.
                        if (sessionBootstrap.isSuccess && !ownerId.isNullOrBlank()) {
                            switchTrackMomentOwner(ownerId)
                            PendingDownloadStore.resumeForOwner(context.applicationContext, ownerId)
                        } else {
                            switchTrackMomentOwner(ownerId?.takeIf { it.isNotBlank() })
                        }
                    } else {
                        switchTrackMomentOwner(null)
                    }
                    if (email.isNotEmpty()) {
                        NavidromeClient.preferencesManager.saveEmail(email)
                    }

                    // Reached only after a successful Navidrome ping, so both flags turn true
                    // together just before LoggedIn.
                    DiagnosticsStore.updateAuthStatus(subsonicPingSucceeded = true, credentialsSaved = true)
                    _authState.value = AuthState.LoggedIn
                    // Receives the application context, as the session and download calls above
                    // do.
                    fetchData(context.applicationContext)
                }.onFailure { error ->
                    val err = error.message ?: "Inloggen met Google mislukt"
                    val sanitizedErr = Sanitizer.sanitize(err)
                    // Recorded with no status code, unlike the success path, since only a message
                    // is available here.
                    DiagnosticsStore.recordApiEvent("loginWithGoogleToken", "FAILED", duration, error = sanitizedErr)
                    DiagnosticsStore.updateAuthStatus(ssoSucceeded = false)
                    DebugLogger.log("ViewModel", "Backend login mislukt: $sanitizedErr")
                    _authState.value = AuthState.AuthError(sanitizedErr)
                }
            }.onFailure { error ->
                val err = error.message ?: "Google inloggen mislukt"
                val sanitizedErr = Sanitizer.sanitize(err)
                DebugLogger.log("ViewModel", "Fout in getGoogleIdToken: $sanitizedErr")
                DiagnosticsStore.updateAuthStatus(ssoSucceeded = false)
                _authState.value = AuthState.AuthError(sanitizedErr)
            }
        }
    }

    fun fetchPinsForTrack(trackId: String) {
        // Trimmed so " 42 " and "42" are the same request. A blank id returns without bumping the
        // sequence or cancelling the running job.
        val cleanId = trackId.trim()
        if (cleanId.isEmpty()) return
        if (!isTracklistTargetStillActive(cleanId)) return
        // The sequence is bumped before cancelling, so even a job that keeps running past cancel
        // sees a newer value and drops its result.
        val reqSeq = pinsRequestSeq.incrementAndGet()

        pinsFetchJob?.cancel()
        pinsFetchJob = viewModelScope.launch {
            // The in-memory JWT from login is preferred, and the stored token is read only when
            // that is empty.
            var token = _jwtToken.value.takeIf { it.isNotEmpty() }
                ?: NavidromeClient.preferencesManager.getJwtTokenAsync()
            // With no token anywhere, nothing is fetched and the current pin list stays as it is.
            if (token.isEmpty()) return@launch
            // Skip stale requests: a newer fetch started or the track is no longer active.
            if (reqSeq != pinsRequestSeq.get() || !isTracklistTargetStillActive(cleanId)) return@launch

            val result = BeatmonkeyApiClient.getPins(token, cleanId)
            // Checked again after the network call, since a newer request or a track change may
            // have happened while it ran. A failed result also leaves the previous pins in place.
            if (reqSeq != pinsRequestSeq.get() || !isTracklistTargetStillActive(cleanId)) return@launch
            result.onSuccess { pins -> _currentTrackPins.value = pins }
        }
    }

    /*
     * Manages login and a backend JWT for the Liveset screen, and uses that token to add pins, read
     * pins and report plays. Login runs in order: it checks the input, tests the Subsonic connection,
     * saves the credentials, then opens a backend session whose token fills _jwtToken and the
     * preferences. The other methods take the in-memory token, or the stored one when it is empty, so
     * they keep working after a restart. With no token at all they quietly do nothing or return an
     * empty map.
     */
    /**
     * Runs in the background and ignores any failure. On success it reloads the pins for the same
     * track.
     */
    fun addPinForCurrentTrack(trackId: String, timestampSec: Double, label: String? = null) {
        viewModelScope.launch {
            // The stored token is read only when the in-memory value is empty.
            val token = _jwtToken.value.ifEmpty { NavidromeClient.preferencesManager.getJwtTokenAsync() }
            if (token.isEmpty()) {
                return@launch
            }
            BeatmonkeyApiClient.addPin(token, trackId, timestampSec, label)
                .onSuccess {
                    fetchPinsForTrack(trackId)
                }
        }
    }

    /**
     * For ["a", "", "a", "b"], one request goes to "a" and then one to "b", in that order. Tracks
     * whose call fails or returns no pins are left out, and LinkedHashMap keeps the input order.
     */
    suspend fun fetchPinsForSetIds(trackIds: List<String>): Map<String, List<PinItem>> {
        val ids = trackIds
            .filter { it.isNotBlank() }
            .distinct()
        if (ids.isEmpty()) return emptyMap()
        val token = _jwtToken.value.ifEmpty { NavidromeClient.preferencesManager.getJwtTokenAsync() }
        if (token.isEmpty()) return emptyMap()
        val result = LinkedHashMap<String, List<PinItem>>()
        for (id in ids) {
            BeatmonkeyApiClient.getPins(token, id)
                .onSuccess { pins ->
                    if (pins.isNotEmpty()) result[id] = pins
                }
        }
        return result
    }

    /**
     * Sends a single play report in the background. Its result is never checked.
     */
    fun trackPlay(
        trackId: String,
        durationSec: Long? = null,
        trackTitle: String? = null,
        artist: String? = null,
        listenDurationSec: Double = 0.0,
        listenPositionSec: Double = 0.0,
        completed: Boolean = false,
    ) {
        viewModelScope.launch {
            val token = _jwtToken.value.ifEmpty { NavidromeClient.preferencesManager.getJwtTokenAsync() }
            if (token.isEmpty()) return@launch
            BeatmonkeyApiClient.trackPlay(
                token = token,
                trackId = trackId,
                durationSec = durationSec,
                trackTitle = trackTitle,
                artist = artist,
                listenDurationSec = listenDurationSec,
                listenPositionSec = listenPositionSec,
                completed = completed,
            )
        }
    }

    private suspend fun saveJwtToken(token: String) {
        NavidromeClient.preferencesManager.saveJwtToken(token)
    }

    fun login(serverUrl: String, user: String, pass: String) {
        viewModelScope.launch {
            // Clears flags left by an earlier attempt before the new ones are recorded.
            DiagnosticsStore.resetAuthStatus()
            _authState.value = AuthState.Authenticating
            val hasUser = user.isNotBlank()
            val hasPass = pass.isNotBlank()
            DiagnosticsStore.updateAuthStatus(
                hasSubsonicUser = hasUser,
                hasSubsonicPassword = hasPass
            )
            // Blank input stops here, before any network call is made.
            if (!hasUser || !hasPass) {
                DebugLogger.log("Auth", "Inloggen mislukt: lege gebruikersnaam of wachtwoord")
                _authState.value = AuthState.AuthError("Vul zowel gebruikersnaam als wachtwoord in")
                return@launch
            }
            // stap 1: server + subsonic authenticatie
            val connResult = NavidromeClient.testConnection(serverUrl, user, pass)
            if (connResult.isFailure) {
                val e = connResult.exceptionOrNull()
                val rawMsg = e?.message ?: "Inloggen mislukt"
                // The message is sanitized before it is matched below and shown to the user.
                val message = Sanitizer.sanitize(rawMsg)
                DiagnosticsStore.updateAuthStatus(
                    subsonicPingSucceeded = false,
                    credentialsSaved = false
                )
                // Any of the three connection-error substrings gives the same network message. For
                // example, "Failed to connect to host" becomes "Server niet bereikbaar…", and any
                // other text is added after "Inloggen mislukt:".
                val friendly = when {
                    message.contains("Unable to resolve host") -> "Server niet bereikbaar. Controleer je netwerkverbinding."
                    message.contains("Failed to connect") -> "Server niet bereikbaar. Controleer je netwerkverbinding."
                    message.contains("ConnectException") -> "Server niet bereikbaar. Controleer je netwerkverbinding."
                    else -> "Inloggen mislukt: $message"
                }
                DebugLogger.log("Auth", "Subsonic inloggen mislukt: $friendly")
                _authState.value = AuthState.AuthError(friendly)
                return@launch
            }
            // stap 2: Subsonic-credentials opslaan
            NavidromeClient.preferencesManager.saveCredentials(serverUrl, user, pass)
            DiagnosticsStore.updateAuthStatus(
                subsonicPingSucceeded = true,
                credentialsSaved = true
            )
            DebugLogger.log("Auth", "Subsonic inloggen geslaagd")

            // stap 3: Beatmonkey backend-sessie bootstrappen via shared credentials
            val context = getApplication<Application>()
            val sessionManager = CoreSessionManager.getInstance(context)
            val sessionResult = sessionManager.loginWithPassword(user, pass)
            // When this step fails, the Subsonic credentials are already saved and diagnostics
            // report success, yet the state becomes AuthError.
            if (sessionResult.isFailure) {
                val e = sessionResult.exceptionOrNull()
                val message = e?.message ?: "Backend-sessie mislukt"
                DebugLogger.log("Auth", "Backend-sessie mislukt: $message")
                _authState.value = AuthState.AuthError("Backend-sessie mislukt: log opnieuw in")
                return@launch
            }

            // Failure has already returned above, so this yields the token.
            val backendToken = sessionResult.getOrThrow()
            // The token is set in memory first, so the other methods can use it without waiting
            // for the save.
            _jwtToken.value = backendToken
            saveJwtToken(backendToken)
            // een lege owner-id uit de JWT valt terug op de actieve owner
            val ownerId = sessionManager.extractOwnerIdFromJwt(backendToken)?.takeIf { it.isNotBlank() }
                ?: sessionManager.getActiveOwnerId()
            // This is called even when ownerId is null. Pending downloads resume only when the
            // owner id is not blank.
            switchTrackMomentOwner(ownerId)
            if (!ownerId.isNullOrBlank()) {
                PendingDownloadStore.resumeForOwner(context, ownerId)
            }

            // LoggedIn is set before fetchData runs.
            _authState.value = AuthState.LoggedIn
            fetchData(context)
        }
    }

    /*
     * Holds the discovery screen's state in private state flows and fills them from the Navidrome and
     * discovery backends. Each fetch launches its own coroutine in viewModelScope, so it returns at
     * once and several loads run side by side. Loading flags are set before a request and cleared in
     * finally, so they reset on both success and failure. refreshFestivalSets asks both servers to
     * rescan, ignoring scan errors, and then starts the fetches again.
     */
    /** Load all data; falls back to the application context when none is given */
    fun fetchData(context: Context? = null) {
        // An Activity passed in is reduced to its application context, so the view model never
        // keeps a reference to a screen that may be destroyed.
        val appCtx = context?.applicationContext ?: getApplication<Application>()
        fetchLivesets()
        fetchArtists()
        fetchDiscoverAlbums()
        fetchDiscoverDJs()
        fetchSpotlight()
        fetchRecentAlbums()
        restorePlaybackFromServer(appCtx)
        fetchStarredItems(appCtx)
        syncTrackMomentFavorites(appCtx)
    }

    /** Refresh all data — also triggers a backend sync scan */
    fun refreshFestivalSets(context: Context? = null) {
        viewModelScope.launch {
            // Set inside the coroutine, so the flag only turns true once the coroutine starts
            // running.
            _isRefreshing.value = true
            try {
                // Trigger Navidrome rescan
                try {
                    NavidromeClient.apiService.startScan()
                } catch (e: Exception) {
                    Log.d("LivesetViewModel", "Navidrome startScan: ${e.message}")
                }
                // Trigger backend discovery rescan
                try {
                    RetrofitClient.discoveryApiService.triggerScan()
                } catch (e: Exception) {
                    Log.d("LivesetViewModel", "Backend triggerScan: ${e.message}")
                }
                // fetchRecentAlbums, fetchDiscoverDJs and fetchSpotlight launch separate
                // coroutines and return at once. As a result, _isRefreshing is cleared before
                // their data arrives.
                fetchDiscoverAlbums()
                fetchRecentAlbums()
                fetchDiscoverDJs()
                fetchSpotlight()
                fetchArtists()
                val appCtx = context?.applicationContext ?: getApplication<Application>()
                loadDownloadedTracks(appCtx)
                fetchStarredItems(appCtx)
                syncTrackMomentFavorites(appCtx)
            } catch (e: Exception) {
                Log.e("LivesetViewModel", "Refresh failed: ${e.message}", e)
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    fun fetchSpotlight() {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.discoveryApiService.getSpotlight()
                // The when covers both result kinds: Success stores the item, and HttpError clears
                // it and logs the status code.
                when (val result = resolveSpotlightFetchResult(response)) {
                    is SpotlightFetchResult.Success -> _spotlightItem.value = result.item
                    is SpotlightFetchResult.HttpError -> {
                        _spotlightItem.value = null
                        Log.e("LivesetViewModel", "Error fetching spotlight: HTTP ${result.code}")
                    }
                }
            } catch (e: Exception) {
                // Rethrowing cancellation lets the coroutine stop when viewModelScope is
                // cancelled, instead of treating that as a failed fetch.
                if (e is CancellationException) throw e
                _spotlightItem.value = null
                Log.e("LivesetViewModel", "Error fetching spotlight", e)
            }
        }
    }

    /**
     * The limit is passed straight to the backend; with the default, at most 10 albums are
     * requested.
     */
    fun fetchRecentAlbums(limit: Int = 10) {
        viewModelScope.launch {
            _isRecentAlbumsLoading.value = true
            try {
                val response = RetrofitClient.discoveryApiService.getRecentAlbums(limit)
                // On failure this assignment is skipped, so the previous album list stays visible,
                // unlike the spotlight, which is cleared.
                _recentAlbums.value = response.albums
            } catch (e: Exception) {
                Log.e("LivesetViewModel", "Error fetching recent albums", e)
            } finally {
                _isRecentAlbumsLoading.value = false
            }
        }
    }

    fun fetchDiscoverDJs() {
        viewModelScope.launch {
            _isDiscoverLoading.value = true
            try {
                val response = RetrofitClient.discoveryApiService.getDiscoverDJs()
                // As with recent albums, an error keeps the old DJ list. Here the error is only
                // printed, not logged under the view model's tag.
                _discoverDJs.value = response.djs
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isDiscoverLoading.value = false
            }
        }
    }

    /*
     * Backs the liveset screens with observable state: festival-grouped discover albums, a selected
     * DJ's detail, a per-album tracklist cache and artist merging. Each public fetch method launches
     * in viewModelScope, calls the repository or a Retrofit service, and publishes results by
     * assigning new values to MutableStateFlow fields. Observers therefore only ever see complete
     * lists or maps. fetchDiscoverAlbums uses extractFestivalName to pick group keys and
     * loadFestivalGroups to build each group's logo URL. Failures are absorbed and surface as null,
     * empty lists or a false callback rather than propagating.
     */
    fun fetchDJDetail(djName: String) {
        viewModelScope.launch {
            _isDJDetailLoading.value = true
            // Clearing the previous detail before the request keeps a view from showing the
            // earlier DJ while the new one loads. On failure it stays null.
            _selectedDJDetail.value = null
            
            try {
                val response = RetrofitClient.discoveryApiService.getDJDetail(djName)
                _selectedDJDetail.value = response
            } catch (e: Exception) {
                // The exception is only printed, so callers learn of a failure solely from the
                // detail still being null once loading ends.
                e.printStackTrace()
            } finally {
                _isDJDetailLoading.value = false
            }
        }
    }

    fun mergeArtists(
        targetArtist: DJSummary,
        sourceArtists: List<DJSummary>,
        onComplete: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            mergeArtists(sourceArtists, targetArtist, onComplete)
        }
    }



    // --- LIVESET RE-DESIGN HELPERS ---

    fun extractFestivalName(albumName: String, artistName: String = ""): String {
        // High-fidelity mapping for the "Liveset" branding
        val map = listOf(
            "Tomorrowland" to "Tomorrowland",
            "EDC" to "EDC",
            "Electric Daisy Carnival" to "EDC",
            "Coachella" to "Coachella",
            "Ultra" to "Ultra",
            "Awakenings" to "Awakenings",
            "Creamfields" to "Creamfields",
            "Untold" to "Untold",
            "Defqon" to "Defqon.1",
            "Parookaville" to "Parookaville",
            "Lollapalooza" to "Lollapalooza",
            "Sonar" to "Sónar",
            "Time Warp" to "Time Warp",
            "Mysteryland" to "Mysteryland",
            "Paaspop" to "Paaspop",
            "Sensation" to "Sensation",
            "Day Trip" to "Day Trip",
            "Daytrip" to "Day Trip",
            "Seismic" to "Seismic Dance Event",
            "Loveland" to "Loveland",
            "ANTS" to "ANTS",
            "Pacha" to "Pacha",
            "CRSSD" to "CRSSD Festival",
            "Electric Forest" to "Electric Forest",
            "World DJ Festival" to "World DJ Festival",
            "Sunburn" to "Sunburn",
            "Bonnaroo" to "Bonnaroo",
            "elrow" to "elrow",
            "Elrow" to "elrow",
            "Cercle" to "Cercle",
            "ADE" to "ADE",
            "1001Tracklists" to "ADE"
        )

        // Only trimmed; case is handled by the ignoreCase match below.
        val nameLower = albumName.trim()

        // The first key in list order wins, using a case-insensitive substring test. For example,
        // "Martin Garrix at Ultra Miami" maps to "Ultra". A key can also hit inside a longer word:
        // "Parade" contains "ade" and yields "ADE" unless an earlier key matched. With no match,
        // the trimmed album name is returned, and a blank name gives "Liveset".
        for ((key, name) in map) {
            if (nameLower.contains(key, ignoreCase = true)) return name
        }

        // If no festival match, return the trimmed name
        return if (nameLower.isBlank()) "Liveset" else nameLower
    }

    /**
     * Builds the URL from the name alone, with no network call. "Time Warp & Friends" becomes the
     * path segment "time_warp_and_friends".
     */
    suspend fun fetchFestivalLogo(festivalName: String): String {
        // Construct logo URL directly
        val name = festivalName.lowercase().trim()
            .replace(" ", "_")
            .replace("&", "and")
            .replace("/", "_")
        
        val baseUrl = "https://music.host.example/api/festivals/logo/$name"
        // The cache-buster key is only lowercased and trimmed, without the underscore or "and"
        // replacements. An entry must therefore be stored under a key such as "time warp &
        // friends", and when one is present it is appended as the t query parameter.
        val cacheBuster = festivalLogoCacheBusters[festivalName.lowercase().trim()]
        return if (cacheBuster != null) "$baseUrl?t=$cacheBuster" else baseUrl
    }

    fun fetchDiscoverAlbums() {
        viewModelScope.launch {
            // A failed load becomes an empty list, so both flows are cleared rather than keeping
            // earlier data.
            _isDiscoverLoading.value = true
            
            // A failed load is treated as an empty album list
            val albums = repository.getLivesetAlbums().getOrElse { emptyList() }

            // Group by festival
            val grouped = albums.groupBy { album ->
                extractFestivalName(album.name, album.artist ?: "")
            }
            
            // Fetch logos for each group (parallel)
            val festivalGroupsList = coroutineScope {
                loadFestivalGroups(grouped, this@LivesetViewModel)
            }
            
            _festivalGroups.value = festivalGroupsList
            _discoverAlbums.value = albums

            // The flag clears only after both flows are set, so an observer that sees false
            // already has the new data.
            _isDiscoverLoading.value = false
        }
    }

    fun fetchAlbumSongs(albumId: String, onComplete: ((List<LivesetItem>) -> Unit)? = null) {
        viewModelScope.launch {
            repository.getAlbumFull(albumId).onSuccess { (album, songs) ->
                val mapped = songs.map { song ->
                    val art = song.coverArt ?: album.coverArt ?: song.albumId ?: song.id
                    // Cover art falls back from the song, to the album cover, to the song's
                    // albumId, to the song id. Duration falls back to the album's and then to
                    // 3600, and an empty title falls back to the album name.
                    val img = NavidromeClient.getCoverArtUrl(art, 300)
                    val url = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                    LivesetItem(
                        id = song.id,
                        title = song.title.ifEmpty { album.name },
                        djName = song.artist ?: album.artist ?: "Unknown DJ",
                        festivalName = album.name,
                        year = album.year?.toString() ?: "",
                        durationSeconds = (song.duration ?: album.duration ?: 3600).toLong(),
                        coverUrl = img,
                        audioUrl = url
                    )
                }

                // Update cache
                val currentMap = _albumSongsMap.value.toMutableMap()
                // A copy is filled and then assigned so the StateFlow emits a new map. Refetching
                // an albumId overwrites its earlier entry.
                currentMap[albumId] = mapped
                _albumSongsMap.value = currentMap
                
                onComplete?.invoke(mapped)
            }.onFailure {
                // An empty list therefore means either a failed fetch or an album with no songs.
                onComplete?.invoke(emptyList())
            }
        }
    }

    /**
     * Resolves an id to an album id. A song "s1" whose albumId is "al-9" returns "al-9" without
     * checking that the album exists.
     */
    suspend fun albumIdForSong(id: String): String? {
        if (id.isBlank()) return null
        
        // An ID that is already an album ID is only checked against the repository below
        if (!id.startsWith("al-")) {
            // First, get the song to find its true album ID
            val song = repository.getSong(id).getOrNull()
            // If the song lookup fails or gives a blank albumId, or if the id starts with "al-",
            // the id itself is returned only when getAlbum succeeds for it. Otherwise the result
            // is null.
            val resolvedAlbumId = song?.albumId?.takeIf { it.isNotBlank() }
            if (resolvedAlbumId != null) return resolvedAlbumId
        }

        // Otherwise use the given ID, if the repository knows it as an album
        return if (repository.getAlbum(id).isSuccess) id else null
    }

    /*
     * Loads artists from a Navidrome server through a repository and keeps them, the DJ entries built
     * from them, and each artist's albums in private state flows. fetchArtists fills the DJ list with
     * one entry per artist and no livesets. A later fetchArtistAlbums call for one artist fills that
     * entry's livesets. It can only do so once fetchArtists has put that artist in the list.
     * resolveLivesetBySongId builds a single LivesetItem on demand and touches no state.
     */
    /**
     * Resolves a full LivesetItem from a song ID.
     * Returns null if the ID is blank, is an album ID, or the song can't be loaded.
     */
    suspend fun resolveLivesetBySongId(songId: String): LivesetItem? {
        // Album IDs ("al-...") are not resolved here
        if (songId.startsWith("al-") || songId.isBlank()) {
            // Album IDs and blank IDs both return null before any request is made.
            return null
        }
        val result = repository.getSong(songId)
        // A failed song lookup becomes null instead of an exception.
        val song = result.getOrNull() ?: return null
        // Falls back from the song's own cover art to its album ID, then to the song ID. For
        // example, no coverArt and albumId "a1" gives "a1".
        val coverArtId = song.coverArt ?: song.albumId ?: song.id
        // A blank title becomes the album name, or "Liveset" if there is none. A missing duration
        // becomes 3600.
        return LivesetItem(
            id         = song.id,
            title      = song.title.ifBlank { song.album ?: "Liveset" },
            djName     = song.artist ?: "Unknown DJ",
            festivalName = song.album ?: "",
            year       = song.year?.toString() ?: "",
            durationSeconds = (song.duration ?: 3600).toLong(),
            coverUrl   = NavidromeClient.getCoverArtUrl(coverArtId, 300),
            audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
        )
    }

    fun fetchLivesets() = fetchRecentAlbums()

    fun fetchArtists() {
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.getArtists()
            // On failure, the artist and DJ lists keep their previous values.
            if (result.isSuccess) {
                val artistList = result.getOrNull() ?: emptyList()
                _artists.value = artistList
                
                // Map initial DJs
                val initialDJs = artistList.map { artist ->
                    DJItem(
                        id = artist.id,
                        name = artist.name,
                        mainGenre = "Livesets & Mixes",
                        setCount = artist.albumCount ?: 0,
                        coverUrl = NavidromeClient.getCoverArtUrl(artist.coverArt ?: artist.id, 300),
                        livesets = emptyList()
                    )
                }
                // Each DJ starts with empty livesets and a set count taken from albumCount, or 0
                // if that is missing.
                _djs.value = initialDJs
            }
            _isLoading.value = false
        }
    }

    /**
     * fetchArtistAlbums — optional [onComplete] callback fired after the artistAlbumsMap
     * and, if the artist is in the DJ list, the DJ entry have been updated.
     */
    fun fetchArtistAlbums(artistId: String, onComplete: ((List<Album>) -> Unit)? = null) {
        viewModelScope.launch {
            val result = repository.getArtistAlbums(artistId)
            // A failed request counts as no albums. The map entry is then overwritten with an
            // empty list, and the callback receives an empty list.
            val albums = result.getOrNull() ?: emptyList()

            // 1. Update the raw artist-album map
            val newMap = _artistAlbumsMap.value.toMutableMap()
            newMap[artistId] = albums
            _artistAlbumsMap.value = newMap

            // 2. Enrich the DJ's entry so the carousel can render
            val currentDJs = _djs.value.toMutableList()
            // The index is -1 when the artist is not yet in the DJ list. In that case only the map
            // changes.
            val idx = currentDJs.indexOfFirst { it.id == artistId }
            if (idx != -1) {
                val dj = currentDJs[idx]
                // Makes one song request per album, one after another. Five albums mean five
                // requests before the DJ list is published.
                val livesetItems = albums.map { album ->
                    // Fetch songs for each album to get the real song ID for streaming
                    val albumSongs = repository.getAlbumSongs(album.id).getOrNull()
                    // The first song's ID is used for streaming. The album ID is used if the album
                    // has no songs or the request fails.
                    val realSongId = albumSongs?.firstOrNull()?.id ?: album.id
                    val streamUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to realSongId))
                    val coverUrl = NavidromeClient.getCoverArtUrl(album.coverArt ?: realSongId, 300)

                    LivesetItem(
                        id         = realSongId,
                        title      = album.title ?: album.name,
                        djName     = dj.name,
                        festivalName = album.title ?: album.name,
                        year       = "",
                        durationSeconds = (album.duration ?: 3600).toLong(),
                        coverUrl   = coverUrl,
                        audioUrl = streamUrl
                    )
                }
                // With no albums the old set count stays, so albumCount 5 and an empty result
                // keeps 5. The livesets become empty.
                currentDJs[idx] = dj.copy(
                    setCount  = if (albums.isNotEmpty()) albums.size else dj.setCount,
                    livesets  = livesetItems
                )
                _djs.value = currentDJs
            }

            // 3. Notify caller after the state updates
            onComplete?.invoke(albums)
        }
    }

    /*
     * Loads the server's starred songs and albums, turns them into LivesetItem entries, and merges
     * them with the favorites kept in OfflineStorage and in this view model's own flows. The merged
     * ids and tracks are published through StateFlows and written back to storage. A per-item download
     * status map is then rebuilt, and the merged list goes to requestAutoDownloadForFavorites with the
     * STARRED_SYNC trigger. FavoriteAutoDownloadCoordinator decides when a download actually runs. All
     * work runs in viewModelScope on the IO dispatcher.
     */
    fun fetchStarredItems(context: android.content.Context?) {
        // A null context, or any passed context, is reduced to an application context, so no
        // Activity is held by the coroutine.
        val appContext = context?.applicationContext ?: getApplication<Application>()

        viewModelScope.launch(Dispatchers.IO) {
            _isStarredLoading.value = true
            try {
                // getStarred returns a Result; on failure the failure is only logged and no flow
                // or storage is touched.
                val result = repository.getStarred()
                result.onFailure { throwable ->
                    DebugLogger.log("Favorites", "getStarred mislukt: ${Sanitizer.sanitize(throwable.message ?: "Onbekende fout")}")
                }.onSuccess { starred ->
                    val songItems = starred?.song?.map { song ->
                        val coverArtId = song.coverArt ?: song.albumId ?: song.id
                        // Missing fields get fixed defaults: a blank title becomes "Liveset", no
                        // artist becomes "Unknown DJ", and no duration becomes 3600. Cover art
                        // falls back from coverArt to albumId to the song id.
                        LivesetItem(
                            id = song.id,
                            title = song.title.ifBlank { "Liveset" },
                            djName = song.artist ?: "Unknown DJ",
                            festivalName = song.album ?: "",
                            year = song.year?.toString() ?: "",
                            durationSeconds = (song.duration ?: 3600).toLong(),
                            coverUrl = NavidromeClient.getCoverArtUrl(coverArtId, 300),
                            audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                        )
                    } ?: emptyList()

                    // Each starred album costs one getAlbumFull call, made one after another, so
                    // ten starred albums mean ten sequential requests.
                    val albumItems = starred?.album?.map { album ->
                        // Use the album's first song; fall back to the album itself when it has no songs or fails to load
                        val songItem = try {
                            // The second element of the returned pair is the album's song list; a
                            // failed Result or an empty list yields null here.
                            val firstSong = repository.getAlbumFull(album.id).getOrNull()?.second?.firstOrNull()
                            firstSong?.let { song ->
                                val coverArtId = song.coverArt ?: album.coverArt ?: song.albumId ?: song.id
                                // Unlike starred songs, this uses ifEmpty, so a blank but
                                // non-empty song title is kept. Duration falls back from song to
                                // album to 3600.
                                LivesetItem(
                                    id = song.id,
                                    title = song.title.ifEmpty { album.title ?: album.name },
                                    djName = song.artist ?: album.artist ?: "Unknown DJ",
                                    festivalName = album.name,
                                    year = album.year?.toString() ?: "",
                                    durationSeconds = (song.duration ?: album.duration ?: 3600).toLong(),
                                    coverUrl = NavidromeClient.getCoverArtUrl(coverArtId, 300),
                                    audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                                )
                            }
                        } catch (e: Exception) {
                            // A thrown error for one album is swallowed so the remaining albums
                            // are still processed; that album then gets the fallback item below.
                            null
                        }
                        // The fallback streams by the album id and uses it as the item id too.
                        songItem ?: LivesetItem(
                            id = album.id,
                            title = album.title ?: album.name,
                            djName = album.artist ?: "Unknown DJ",
                            festivalName = album.name,
                            year = album.year?.toString() ?: "",
                            durationSeconds = (album.duration ?: 3600).toLong(),
                            coverUrl = NavidromeClient.getCoverArtUrl(album.coverArt ?: album.id, 300),
                            audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to album.id))
                        )
                    } ?: emptyList()

                    // distinctBy keeps the first occurrence. If song s1 is starred and a starred
                    // album's first song is also s1, the item built from the starred song wins.
                    val serverFavoriteTracks = (songItems + albumItems).distinctBy { it.id }
                    val currentLocalFavoriteIds = OfflineStorage.getFavoriteIds(appContext)
                    val currentLocalTracksRaw = OfflineStorage.getFavoriteTracks(appContext)
                    val uiFavoriteIds = _favoriteIds.value
                    val uiFavoriteTracks = _favoriteTracks.value

                    // Stored favorites are joined with the ones already in the UI flows, so a
                    // favorite present only in memory still takes part in the merge.
                    val localFavoriteIds = currentLocalFavoriteIds + uiFavoriteIds
                    val localTracksRaw = currentLocalTracksRaw + uiFavoriteTracks
                    // Stored tracks come first in the list, so for a duplicate id the stored
                    // version is kept over the UI version.
                    val localFavoriteTracks = localTracksRaw.distinctBy { track -> track.id }

                    val (mergedIds, mergedTracks) = FavoritesMerger.mergeFavorites(
                        localFavoriteIds = localFavoriteIds.toSet(),
                        localFavoriteTracks = localFavoriteTracks,
                        serverFavoriteTracks = serverFavoriteTracks
                    )

                    // The flows are updated before storage is written, so the UI sees the merged
                    // list even if a save call then throws.
                    _favoriteIds.value = mergedIds
                    _favoriteTracks.value = mergedTracks

                    OfflineStorage.saveFavoriteIds(appContext, mergedIds)
                    OfflineStorage.saveFavoriteTracks(appContext, mergedTracks)

                    DebugLogger.log("Favorites", "Favorites gesynchroniseerd: server=${serverFavoriteTracks.size}, lokaal=${localFavoriteTracks.size}, totaal=${mergedTracks.size}")

                    val map = _downloadStatusMap.value.toMutableMap()
                    mergedTracks.forEach { item ->
                        map[item.id] = when {
                            // Order matters: an item already on disk counts as DOWNLOADED even if
                            // the coordinator still reports it active.
                            OfflineStorage.isDownloaded(appContext, item.id) -> DownloadStatus.DOWNLOADED
                            autoDownloadCoordinator.isActive(item.id) -> DownloadStatus.DOWNLOADING
                            else -> DownloadStatus.NOT_DOWNLOADED
                        }
                    }
                    // A new map instance is assigned, so the previous value held by the StateFlow
                    // is never mutated.
                    _downloadStatusMap.value = map

                    // The auto-download request uses the merged list, so favorites that exist only
                    // locally are included too.
                    requestAutoDownloadForFavorites(appContext, mergedTracks, AutoDownloadTrigger.STARRED_SYNC)

                    val storedDownloaded = OfflineStorage.getDownloadedTracks(appContext)
                    _downloadedTrackItems.value = storedDownloaded
                    _downloadedTracks.value = storedDownloaded.map { it.toLivesetItem() }
                }
            } catch (e: Exception) {
                // Catches anything thrown outside the Result, such as storage or merge errors. The
                // message is passed through Sanitizer before it is logged.
                DebugLogger.log("Favorites", "Fout bij ophalen server favorieten: ${Sanitizer.sanitizeException(e)}")
            } finally {
                _isStarredLoading.value = false
            }
        }
    }

    /*
     * Searches the library for albums and builds share links for recordings. searchServer publishes
     * album results into a state flow. createRecordingShareUrl resolves an id to one song, falling
     * back to a single-track album, and fetches an access token. It then asks the share identity
     * service for a recording id and turns that into a URL. After every suspending step it rechecks
     * that the sign-in captured at its start still holds.
     */
    /**
     * A blank or whitespace-only query clears the results without a request. A failed search also
     * yields an empty list, so an error looks the same as no matches.
     */
    fun searchServer(query: String) {
        if (query.trim().isEmpty()) {
            _searchResults.value = emptyList()
            return
        }
        // We search for Albums in the Navidrome library
        viewModelScope.launch {
            val result = repository.search(query)
            _searchResults.value = if (result.isSuccess) {
                result.getOrNull()?.album ?: emptyList()
            } else {
                emptyList()
            }
        }
    }

    /**
     * Throws on any failure instead of returning a result. The session generation, username and
     * server URL are captured before the first suspension, so later checks compare against this
     * moment.
     */
    suspend fun createRecordingShareUrl(id: String, timestampSeconds: Long): String {
        val sessionManager = CoreSessionManager.getInstance(getApplication())
        val sessionGeneration = sessionManager.currentSessionGeneration()
        val signedInUsername = NavidromeClient.preferencesManager.getUsername()
        val signedInServerUrl = NavidromeClient.preferencesManager.getServerUrl()
        // Throws IllegalStateException if the user logged out, the session generation changed, or
        // the account or server switched. This keeps a link from being created for a different
        // session.
        fun ensureStillSignedIn() {
            check(
                authState.value is AuthState.LoggedIn &&
                    sessionManager.currentSessionGeneration() == sessionGeneration &&
                    NavidromeClient.preferencesManager.getUsername() == signedInUsername &&
                    NavidromeClient.preferencesManager.getServerUrl() == signedInServerUrl
            )
        }
        ensureStillSignedIn()
        val streamerSongResult = repository.getSong(id)
        val streamerSong = if (streamerSongResult.isSuccess) {
            val song = streamerSongResult.getOrThrow()
            // Guards against the server returning a different song than asked for.
            require(song.id == id)
            song
        } else {
            val error = streamerSongResult.exceptionOrNull()
            // Only errors that isDefinitiveMissingSong accepts reach the album fallback. Any other
            // failure is rethrown, and a null error becomes an IllegalStateException.
            if (error == null || !isDefinitiveMissingSong(error)) {
                throw error ?: IllegalStateException("Opname niet toegankelijk")
            }
            // Not a song: treat the id as an album and use its only track
            val tracks = repository.getAlbumFull(id).getOrThrow().second
            // An album with zero tracks or several tracks, e.g. twelve, throws because no single
            // recording can be chosen.
            tracks.singleOrNull() ?: throw IllegalStateException("Kies een specifieke opname om te delen")
        }
        ensureStillSignedIn()
        
        val accessToken = sessionManager.getValidAccessToken()
        ensureStillSignedIn()
        require(accessToken.isNotBlank()) { "Inloggen vereist" }
        val response = ShareIdentityClient.service.create(
            authorization = "Bearer $accessToken",
            request = ShareRecordingRequest(
                id = streamerSong.id
            )
        )
        ensureStillSignedIn()
        // A non-2xx response or a missing body leaves recordingId null, which the check below
        // turns into an exception.
        val recordingId = if (response.isSuccessful) response.body()?.recording_id else null

        check(recordingId != null) { "Deellink maken mislukt" }
        return buildRecordingShareUrl(recordingId, timestampSeconds)
    }

    fun openSharedRecording(recordingId: String, timestampSeconds: Long? = null) {
        sharedSetRequested = true
        sharedSetJob?.cancel()
        sharedSetJob = viewModelScope.launch {
            // Throws when the login, session or account changed since the request started.
            fun checkAccount(
                manager: com.example.beatmonkey.crystal.util.CoreSessionManager,
                generation: Long,
                username: String?,
                serverUrl: String?
            ) {
                check(
                    authState.value is AuthState.LoggedIn &&
                        manager.currentSessionGeneration() == generation &&
                        NavidromeClient.preferencesManager.getUsername() == username &&
                        NavidromeClient.preferencesManager.getServerUrl() == serverUrl
                )
            }

            authState.first { state ->
                when (state) {
                    is AuthState.LoggedIn -> true
                    AuthState.LoggedOut -> true
                    AuthState.Authenticating -> false
                    is AuthState.AuthError -> false
                }
            }
            try {
                val coreManager = com.example.beatmonkey.crystal.util.CoreSessionManager
                    .getInstance(getApplication())
                val sessionGeneration = coreManager.currentSessionGeneration()
                val entryUsername = NavidromeClient.preferencesManager.getUsername()
                val entryServerUrl = NavidromeClient.preferencesManager.getServerUrl()
                require(com.example.beatmonkey.crystal.data.isRecordingId(recordingId))
                val token = coreManager.getValidAccessToken()
                checkAccount(coreManager, sessionGeneration, entryUsername, entryServerUrl)
                require(token.isNotBlank())

                val response = com.example.beatmonkey.crystal.data.ShareIdentityClient
                    .service
                    .resolve("Bearer $token", recordingId)
                val resolvedSongId = if (response.isSuccessful) response.body()?.song_id else null
                require(!resolvedSongId.isNullOrBlank())
                checkAccount(coreManager, sessionGeneration, entryUsername, entryServerUrl)

                val song = repository.getSong(resolvedSongId).getOrThrow()
                checkAccount(coreManager, sessionGeneration, entryUsername, entryServerUrl)
                require(song.id == resolvedSongId)
                val coverArtId = song.coverArt ?: song.albumId ?: song.id
                val liveset = LivesetItem(
                    id = song.id,
                    title = song.title,
                    djName = song.artist ?: "Unknown DJ",
                    festivalName = song.album ?: "",
                    year = song.year?.toString() ?: "",
                    durationSeconds = song.duration?.toLong() ?: 3600L,
                    coverUrl = NavidromeClient.getCoverArtUrl(coverArtId, size = 300),
                    audioUrl = NavidromeClient.getAuthenticatedUrl(
                        endpoint = "stream",
                        params = mapOf("id" to song.id)
                    )
                )
                val startPositionMs = (
                    timestampSeconds?.coerceIn(0L, Long.MAX_VALUE / 1000L)
                    )?.times(1_000L)
                _pendingPlayRequest.value = PendingPlayRequest(liveset, startPositionMs, true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Toast.makeText(
                    getApplication(),
                    "Gedeelde opname niet beschikbaar of geen toegang",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    fun openSharedSet(setId: String, timestampSeconds: Long? = null) {
        sharedSetRequested = true
        sharedSetJob?.cancel()
        sharedSetJob = viewModelScope.launch {
            authState.first { state ->
                when (state) {
                    is AuthState.LoggedIn -> true
                    AuthState.LoggedOut -> true
                    is AuthState.AuthError -> true
                    AuthState.Authenticating -> false
                }
            }
            playAlbum(setId, timestampSeconds?.coerceAtLeast(0L))
        }
    }

    fun playAlbum(
        albumId: String,
        timestampSeconds: Long? = null,
        startPositionMs: Long? = null,
        openPlayer: Boolean = true
    ) {
        viewModelScope.launch {
            try {
                PlayAlbumAction(startPositionMs, timestampSeconds, albumId, openPlayer, this@LivesetViewModel).invoke()
            } catch (e: Exception) {
                android.util.Log.e("LivesetViewModel", "Failed to play album", e)
                Toast.makeText(getApplication(), "Afspelen mislukt", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Speel een gedeelde opname af via zijn share-token. */
    fun playShare(shareToken: String, timestampSeconds: Long? = null) {
        viewModelScope.launch {
            try {
                PlayShareAction(timestampSeconds, shareToken, this@LivesetViewModel).invoke()
            } catch (e: Exception) {
                android.util.Log.e("LivesetViewModel", "playShare failed", e)
                Toast.makeText(getApplication(), "Kon opname niet ophalen", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun triggerShareDeepLink(shareToken: String, timestampSeconds: Long? = null) {
        playShare(shareToken, timestampSeconds)
    }

    internal data class ObservedPlaybackIdentity(
        val selectionId: String?,
        val songId: String?,
        val albumId: String?,
        val albumSongCount: Int?
    )

    /*
     * Defines an application-scoped view model's nested value types for requesting playback of liveset
     * items and for transport control actions.
     */
    /**
     * Because startEventId gets a new random UUID each time it is defaulted, two otherwise
     * identical requests compare unequal.
     */
    data class PendingPlayRequest(
        val item: LivesetItem,
        val startPositionMs: Long? = null,
        val openPlayer: Boolean = true,
        val queue: List<LivesetItem>? = null,
        val source: String = "set",
        val momentSnapshot: TrackMomentSnapshot? = null,
        val startEventId: String = UUID.randomUUID().toString()
    )

    /**
     * Being sealed, a when over these three stateless objects can be exhaustive without an else
     * branch.
     */
    sealed interface PlaybackAction {
        data object TogglePlayPause : PlaybackAction
        data object SkipToPrevious : PlaybackAction
        data object SkipToNext : PlaybackAction
    }
}
