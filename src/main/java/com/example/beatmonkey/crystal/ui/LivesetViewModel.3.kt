/*
 * Holds liveset UI state as StateFlows: the playing set, the play queue and pending play request,
 * a set's tracklist, and the favorite track moments of the signed-in owner. Tracklist work is
 * guarded by a request sequence number and an owner id. Every clear or submission increments the
 * number and cancels the previous job, so a coroutine whose captured number no longer matches
 * leaves the state alone. Track edits go to the tracklist flow first and then to the offline
 * cache, keyed by owner id. Logout clears local session and moment state at once, then invalidates
 * the remote session on the IO dispatcher.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.util.CoreSessionManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LivesetViewModel(application: Application) : AndroidViewModel(application) {
    private val _authState = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    
    private val _currentPlayingSet = MutableStateFlow<LivesetItem?>(null)
    
    private val _favoriteMoments = MutableStateFlow<List<TrackMomentSnapshot>>(emptyList())
    private val _favoriteMomentKeys = MutableStateFlow<Set<String>>(emptySet())
    private val _pendingMomentOutboxKeys = MutableStateFlow<Set<String>>(emptySet())
    private val _isFavoriteMomentsLoading = MutableStateFlow(false)
    private val _favoriteMomentsSyncError = MutableStateFlow<String?>(null)

    private val _tracklist = MutableStateFlow<TracklistResponse?>(null)
    private val _isIncompleteTracklist = MutableStateFlow(false)
    private val _isTracklistLoading = MutableStateFlow(false)
    private val _tracklistError = MutableStateFlow<String?>(null)
    private val _tracklistOwnerId = MutableStateFlow<String?>(null)
    @Volatile private var activeTracklistOwnerId: String? = null
    /**
     * Incremented by every clear and submission. A launched job compares its captured value with
     * the current one to know whether it is still the newest request.
     */
    private val tracklistRequestSeq = AtomicLong(0)
    private var tracklistFetchJob: Job? = null
    
    private val _pendingPlayRequest = MutableStateFlow<PendingPlayRequest?>(null)
    val pendingPlayRequest: StateFlow<PendingPlayRequest?> = _pendingPlayRequest

    private val _currentQueue = MutableStateFlow<List<LivesetItem>>(emptyList())
    val currentQueue: StateFlow<List<LivesetItem>> = _currentQueue

    /**
     * An empty string means no token, and resolveCurrentOwnerId treats a blank value as absent.
     */
    private val _jwtToken = MutableStateFlow<String>("")
    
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
            // Clears the loading flag only when no newer clear or submission has happened and the
            // target is still active.
            if (seq == tracklistRequestSeq.get() && isTracklistTargetStillActive(targetSetId)) {
                _isTracklistLoading.value = false
            }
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
                    displayName = "$resolvedArtist - $resolvedTitle"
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
        val ownerId = trackMomentSyncEngine.getActiveOwnerId()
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
}
