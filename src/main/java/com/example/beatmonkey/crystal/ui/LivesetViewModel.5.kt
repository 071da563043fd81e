/*
 * Plays saved track moments and pushes queued track-moment changes to a remote API in the
 * background, reporting progress through user-facing status text. A flush runs on the IO
 * dispatcher under a mutex. It checks the sync engine's owner and generation both before and after
 * the remote call, so results from a stale session are dropped. Playback resolves a playable item
 * from the moment's IDs and then publishes it as a pending play request.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.TrackMomentPlaybackPolicy
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.util.CoreSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LivesetViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Serializes flushes, so the staleness checks, the flush and the state writes run as one unit
     * per call.
     */
    private val trackMomentSyncMutex = Mutex()
    private val _pendingMomentOutboxKeys = MutableStateFlow<Set<String>>(emptySet())
    private val _favoriteMomentsSyncError = MutableStateFlow<String?>(null)
    private val _pendingPlayRequest = MutableStateFlow<PendingPlayRequest?>(null)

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

}
