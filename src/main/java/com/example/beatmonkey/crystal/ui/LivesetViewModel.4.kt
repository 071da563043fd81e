/*
 * Keeps the favorite track-moment state flows in step with a sync engine that queues local add and
 * remove intents per owner and talks to a remote API. Each entry point first makes the engine's
 * active owner match the resolved owner, then captures the engine's generation. Background work
 * re-checks owner and generation after every suspending step and drops its results once either has
 * moved on. The favorite check reads the shared key set first and falls back to scanning the
 * moment list, so both flows must be refreshed together after any engine change.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.beatmonkey.crystal.data.TrackMomentIdentity
import com.example.beatmonkey.crystal.data.TrackMomentIntent
import com.example.beatmonkey.crystal.data.TrackMomentSnapshot
import com.example.beatmonkey.crystal.util.CoreSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Excerpt of LivesetViewModel: this part holds the track-moment favorite handling.
// It syncs favorites for the current owner, checks whether a moment is favorited,
// and adds or removes favorites while queueing the change for the server.
// Members declared in other parts that this excerpt uses:
//   private val trackMomentSyncEngine: TrackMomentSyncEngine
//   private val trackMomentRemoteApi: AuthenticatedTrackMomentRemoteApi
//   private fun resolveCurrentOwnerId(context: Context? = null, s: String? = null): String?
//   private fun refreshTrackMomentStateFlows()
//   fun switchTrackMomentOwner(newOwnerId: String?): Long
//   private fun flushTrackMomentOutboxAsync(ownerId: String, expectedGeneration: Long)
class LivesetViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Serializes whole sync passes, so two launches from repeated calls never flush and pull at
     * the same time.
     */
    private val trackMomentSyncMutex = Mutex()
    private val _favoriteMoments = MutableStateFlow<List<TrackMomentSnapshot>>(emptyList())
    private val _favoriteMomentKeys = MutableStateFlow<Set<String>>(emptySet())
    private val _pendingMomentOutboxKeys = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Loading and error flows are written only by a pass whose owner and generation are still
     * current, so a stale pass cannot overwrite a newer pass's status.
     */
    private val _isFavoriteMomentsLoading = MutableStateFlow(false)
    private val _favoriteMomentsSyncError = MutableStateFlow<String?>(null)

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
}
