/*
 * Holds the screen's UI state as read-only StateFlows over private mutable flows, and loads the
 * tracklist for the set being played. Set ids are compared through an equivalence where a
 * single-song album and its only song count as the same set, using the album-song map and the
 * observed playback identity. fetchTracklist claims a request token, resets the tracklist state
 * and launches a coroutine that retries the repository once, with a forced refresh, after eight
 * seconds. Each step rechecks that the target set is still active and the token still current, so
 * a replaced fetch writes nothing. Track-moment storage and sync objects are built lazily on first
 * use.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.Artist
import com.example.beatmonkey.crystal.data.AuthenticatedTrackMomentRemoteApi
import com.example.beatmonkey.crystal.data.DJItem
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.SharedPreferencesTrackMomentPersistenceStore
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.data.TrackMomentSyncEngine
import com.example.beatmonkey.crystal.data.TracklistResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Each public flow is a read-only view of a private mutable flow, so only this class writes UI
 * state.
 */
class LivesetViewModel(application: Application) : AndroidViewModel(application) {

    val savedPlaybackState: StateFlow<SavedPlaybackState?> = _savedPlaybackState.asStateFlow()
    val authState: StateFlow<AuthState> = _authState.asStateFlow()
    
    val artists: StateFlow<List<Artist>> = _artists.asStateFlow()
    val djs: StateFlow<List<DJItem>> = _djs.asStateFlow()
    val artistAlbumsMap: StateFlow<Map<String, List<Album>>> = _artistAlbumsMap.asStateFlow()
    val searchResults: StateFlow<List<Album>> = _searchResults.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading
    val festivalGroups: StateFlow<List<FestivalGroup>> = _festivalGroups
    val discoverAlbums: StateFlow<List<Album>> = _discoverAlbums
    val isDiscoverLoading: StateFlow<Boolean> = _isDiscoverLoading
    val isRefreshing: StateFlow<Boolean> = _isRefreshing
    val recentAlbums: StateFlow<List<com.example.beatmonkey.crystal.data.NavidromeAlbum>> = _recentAlbums
    val isRecentAlbumsLoading: StateFlow<Boolean> = _isRecentAlbumsLoading
    val discoverDJs: StateFlow<List<com.example.beatmonkey.crystal.data.DJSummary>> = _discoverDJs
    val selectedDJDetail: StateFlow<com.example.beatmonkey.crystal.data.DJDetailResponse?> = _selectedDJDetail
    val isDJDetailLoading: StateFlow<Boolean> = _isDJDetailLoading

    private val _albumSongsMap = MutableStateFlow<Map<String, List<LivesetItem>>>(emptyMap())
    val albumSongsMap: StateFlow<Map<String, List<LivesetItem>>> = _albumSongsMap.asStateFlow()

    private val _currentPlayingSet = MutableStateFlow<LivesetItem?>(null)
    val currentPlayingSet: StateFlow<LivesetItem?> = _currentPlayingSet.asStateFlow()
    
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    
    val favoriteIds: StateFlow<Set<String>> = _favoriteIds.asStateFlow()

    val favoriteTracks: StateFlow<List<LivesetItem>> = _favoriteTracks.asStateFlow()

    val downloadedTracks: StateFlow<List<LivesetItem>> = _downloadedTracks.asStateFlow()

    val downloadedTrackItems: StateFlow<List<com.example.beatmonkey.crystal.data.OfflineStorage.DownloadedTrack>> = _downloadedTrackItems.asStateFlow()

    val downloadStatusMap: StateFlow<Map<String, com.example.beatmonkey.crystal.data.DownloadStatus>> = _downloadStatusMap.asStateFlow()
    
    val autoDownloadFavoritesOnWifi: StateFlow<Boolean> = _autoDownloadFavoritesOnWifi.asStateFlow()

    /**
     * Built on first access with the application context, so the view model can be created before
     * SharedPreferences are touched.
     */
    private val trackMomentPersistenceStore by lazy {
        SharedPreferencesTrackMomentPersistenceStore(getApplication<Application>())
    }
    /**
     * The isSignedIn lambda reads the token store on every call, so the engine sees sign-in
     * changes made after it was built.
     */
    private val trackMomentSyncEngine by lazy {
        TrackMomentSyncEngine(
            persistenceStore = trackMomentPersistenceStore,
            remoteApi = AuthenticatedTrackMomentRemoteApi(IvoryApiProvider.moments),
            isSignedIn = { AuthTokenStore.getAccessToken(getApplication()) != null }
        )
    }

    val favoriteMoments: StateFlow<List<TrackMomentSnapshot>> = _favoriteMoments.asStateFlow()
    val favoriteMomentKeys: StateFlow<Set<String>> = _favoriteMomentKeys.asStateFlow()
    val pendingMomentOutboxKeys: StateFlow<Set<String>> = _pendingMomentOutboxKeys.asStateFlow()
    val isFavoriteMomentsLoading: StateFlow<Boolean> = _isFavoriteMomentsLoading.asStateFlow()
    val favoriteMomentsSyncError: StateFlow<String?> = _favoriteMomentsSyncError.asStateFlow()
    private val trackMomentRemoteApi by lazy {
        AuthenticatedTrackMomentRemoteApi(IvoryApiProvider.moments)
    }

    // --- Tracklist ---
    private val _tracklist = MutableStateFlow<TracklistResponse?>(null)
    val tracklist: StateFlow<TracklistResponse?> = _tracklist.asStateFlow()

    private val _isIncompleteTracklist = MutableStateFlow(false)
    val isIncompleteTracklist: StateFlow<Boolean> = _isIncompleteTracklist.asStateFlow()

    private val _isTracklistLoading = MutableStateFlow(false)
    val isTracklistLoading: StateFlow<Boolean> = _isTracklistLoading.asStateFlow()

    private val _tracklistError = MutableStateFlow<String?>(null)
    val tracklistError: StateFlow<String?> = _tracklistError.asStateFlow()

    /** True when the album is known to hold more than one song. */
    private fun isKnownMultiSongAlbum(albumId: String?): Boolean {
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
    private fun resolveTracklistCacheAliasId(primaryId: String?): String? {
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

    private fun matchesObservedPlaybackIdentity(setId: String?): Boolean {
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

    /**
     * Volatile so that the value written on one thread is seen by the tracklist coroutine and by
     * callers on other threads.
     */
    @Volatile
    private var observedPlaybackIdentity: ObservedPlaybackIdentity? = null

    private fun isTracklistTargetStillActive(targetSetId: String?): Boolean {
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

    /**
     * Holds the running fetch so the next fetch can cancel it.
     */
    private var tracklistFetchJob: Job? = null

    /**
     * Read inside the coroutine to confirm that no other set has taken ownership before state is
     * cleared.
     */
    @Volatile
    private var activeTracklistOwnerId: String? = null

    private val _tracklistOwnerId = MutableStateFlow<String?>(null)
    val tracklistOwnerId: StateFlow<String?> = _tracklistOwnerId.asStateFlow()

    /**
     * Monotonic token for tracklist requests. Each [fetchTracklist] call claims a fresh one,
     * so a stale fetch can tell that a newer request has replaced it.
     */
    private val tracklistRequestSeq = java.util.concurrent.atomic.AtomicLong(0L)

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
            val app = getApplication<Application>()
            // A blank stored token is passed to the repository as null.
            val savedToken = AuthTokenStore.getAccessToken(app)?.takeIf { it.isNotBlank() }

            // setId is null when no set was passed and nothing is playing; the error is then
            // reported from inside the coroutine.
            if (setId.isNullOrBlank()) {
                _tracklistError.value = "Tracklist unavailable"
                _isTracklistLoading.value = false
                return@launch
            }

            var attempt = 0
            var loadedData: com.example.beatmonkey.crystal.data.TracklistResponse? = null
            var lastError: String? = null

            // At most two attempts; the second passes forceRefresh = true.
            while (attempt < 2 && loadedData == null) {
                if (attempt > 0) {
                    com.example.beatmonkey.crystal.data.TrackzLog.e("TickleCloudFlare: STARTING_TICKLE", "Tracklist not found, tickling for a fresh scrape...")
                }
                // Clears only if this is still the newest request and no other set took ownership,
                // so a newer fetch's state is never wiped.
                if (!isTracklistTargetStillActive(setId)) {
                    if (tracklistRequestSeq.get() == requestId && activeTracklistOwnerId == setId) {
                        tracklistFetchJob = null
                        clearTracklist()
                    }
                    return@launch
                }

                val result = com.example.beatmonkey.crystal.data.DJRepository.fetchTracklist(
                    rawId = setId,
                    jwtToken = savedToken,
                    forceRefresh = attempt > 0
                )

                // After the network call: if this request was replaced, exit quietly, because the
                // newer request now owns the state.
                if (!isTracklistTargetStillActive(setId) || tracklistRequestSeq.get() != requestId) {
                    return@launch
                }

                val fetchedData = result.getOrNull()
                // A result counts as usable if it has a title, merch or tracks. For example, a
                // successful response with a blank title and empty merch and tracks is treated as
                // a failure and retried.
                val hasRenderableData = fetchedData != null && (
                    !fetchedData.setTitle.isNullOrBlank() ||
                        fetchedData.merch.isNotEmpty() ||
                        fetchedData.tracks.isNotEmpty()
                    )

                if (hasRenderableData && fetchedData != null) {
                    com.example.beatmonkey.crystal.data.TrackzLog.e("TickleCloudFlare: SUCCESS_RECEIVED", "Fresh tracklist data loaded")
                    loadedData = fetchedData
                } else {
                    // The exception message is preferred; a successful but empty result yields "No
                    // tracklist found".
                    lastError = result.exceptionOrNull()?.message ?: "No tracklist found"
                    com.example.beatmonkey.crystal.data.TrackzLog.w("TickleCloudFlare: ATTEMPT_${attempt + 1}_FAILED", lastError)
                    // The 8000 ms wait only happens between attempts; after the second failure the
                    // loop exits straight away.
                    attempt++
                    if (attempt < 2) kotlinx.coroutines.delay(8000)
                }
            }

            // Rechecked because the target may have changed during the retry delay.
            if (!isTracklistTargetStillActive(setId) || tracklistRequestSeq.get() != requestId) return@launch
            when {
                loadedData != null -> {
                    _tracklist.value = loadedData
                    // Because the data is usable, this flag is set only when merch is the sole
                    // content.
                    _isIncompleteTracklist.value = loadedData.tracks.isEmpty() && loadedData.setTitle.isNullOrBlank()
                    _tracklistError.value = null
                }
                else -> {
                    // The fallback message covers a loop that ended without recording an error.
                    _tracklistError.value = lastError ?: "Tracklist unavailable"
                    _isTracklistLoading.value = false
                }
            }
        }
    }

}
