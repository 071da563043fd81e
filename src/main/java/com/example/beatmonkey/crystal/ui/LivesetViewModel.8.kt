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
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.PlaybackPersistencePolicy
import com.example.beatmonkey.crystal.data.DiagnosticsStore
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LivesetViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "LivesetViewModel"
    }
    
    /**
     * Built once per view model from the shared Navidrome API service; used here only to look up a
     * song's artist and album.
     */
    private val repository = LivesetRepository(NavidromeClient.apiService)

    // Shared-set request state.
    private var sharedSetRequested = false

    /**
     * Volatile so a write from one thread is seen by later reads on another; compared with the
     * observed identity to decide whether the loaded tracklist still belongs to what is playing.
     */
    @Volatile
    private var activeTracklistOwnerId: String? = null

    /**
     * Non-null only when selection, song and album ids were all present and non-blank in the last
     * identity update; passed to the queue-snapshot policy before any upload.
     */
    @Volatile
    private var confirmedPlaybackIdentity: PlaybackPersistencePolicy.Identity? = null

    /**
     * Non-null when at least one of the three ids was present, so it can hold a partial identity
     * that the confirmed one would reject.
     */
    @Volatile
    private var observedPlaybackIdentity: ObservedPlaybackIdentity? = null
    
    /**
     * In-memory copy of the saved progress; every write to the preferences file first updates this
     * value, and restores and resumes read from it.
     */
    private val _savedPlaybackState = MutableStateFlow(SavedPlaybackState())

    /**
     * Holds the next set to start, its start position in milliseconds, a flag and optionally the
     * queue; written by the skip and resume methods.
     */
    private val _pendingPlayRequest = MutableStateFlow<PendingPlayRequest?>(null)

    private val _jwtToken = MutableStateFlow("")
    val jwtToken: StateFlow<String> = _jwtToken

    private val _isStarredLoading = MutableStateFlow(false)
    val isStarredLoading: StateFlow<Boolean> = _isStarredLoading

    // Current live state
    private val _currentPlayingSet = MutableStateFlow<LivesetItem?>(null)
    private val _isPlaying = MutableStateFlow(false)
    private val _tracklist = MutableStateFlow<TracklistResponse?>(null)
    private val _isTracklistLoading = MutableStateFlow(false)

    /**
     * With eight extra buffer slots, tryEmit returns without suspending; once slow collectors
     * leave all slots full it returns false and the action is dropped, and with no collectors at
     * all the action is simply lost.
     */
    private val _playbackAction = MutableSharedFlow<PlaybackAction>(extraBufferCapacity = 8)
    val playbackAction: SharedFlow<PlaybackAction> = _playbackAction

    /** Job of the in-flight [fetchPinsForTrack] request. */
    private var pinsFetchJob: Job? = null

    /** Sequence number of pins requests. */
    private val pinsRequestSeq = AtomicLong(0L)

    private val _currentTrackPins = MutableStateFlow<List<PinItem>>(emptyList())
    val currentTrackPins: StateFlow<List<PinItem>> = _currentTrackPins

    /** Current play queue; skipToPrevious/skipToNext navigate within it. */
    private val _currentQueue = MutableStateFlow<List<LivesetItem>>(emptyList())

    fun setCurrentPlayingSet(set: LivesetItem?) {
        // Captured before the overwrite so the later checks can tell a new set from a re-selection
        // of the same one.
        val previousSetId = _currentPlayingSet.value?.id
        _currentPlayingSet.value = set
        // The set id is passed as both set and album id, and the audio URL is cleared until
        // playback reports one.
        DiagnosticsStore.updateSelection(
            setId = set?.id,
            albumId = set?.id,
            audioUrl = null,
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
            selectionId = selectionId,
            positionMs = positionMs,
            confirmedIdentity = confirmedPlaybackIdentity
        ) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            uploadQueueSnapshot(snapshot)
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
            restoreSavedPlayback(context, this@LivesetViewModel, saved)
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
            restoreFromPreferences(context, this@LivesetViewModel)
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
                startFromPlayer = resumePositionMs,
                openPlayerOnStart = openPlayer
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
}
