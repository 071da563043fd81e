/*
 * Loads the tracklist for a selected liveset into the LivesetViewModel state flows, trying the
 * discovery API first and falling back to the offline cache kept by OfflineStorage.
 * fetchTracklistBody resolves the URL, picks the cache keys, normalizes the path, fetches the
 * list, then sets the tracklist, incomplete flag, error and loading flows. After each slow step it
 * calls isCurrentRequest, so a request that a newer one has replaced stops before it changes any
 * shared state. getCachedByAnyKey and saveToCache send the same set key, alias key, DJ name and
 * festival, so reads find what writes stored.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.util.Log
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.data.TracklistResponse
import java.util.concurrent.CancellationException

internal suspend fun LivesetViewModel.fetchTracklistBody(tracklistUrl: String, targetSet: LivesetItem?, targetSetId: String?, requestSeq: Long) {
        // Returns before any work if a newer request has already taken over.
        if (!isCurrentRequest(requestSeq, targetSetId)) return
        try {
            var finalUrl = tracklistUrl
            
            // If no tracklistUrl provided, try to resolve it from the set
            if (finalUrl.isNullOrBlank() && targetSet != null) {
                finalUrl = resolveTracklistUrl(targetSet) ?: ""
            }
            // The selection may have changed while the URL was being resolved, so this checks
            // again.
            if (!isCurrentRequest(requestSeq, targetSetId)) return

            val observedIdentity = observedPlaybackIdentity
            val currentPlayableTargetId = observedIdentity?.songId
			// For a known multi-song album whose id matches the observed playback by selection or
			// album id, the key is the playing song's id, so each song in the album caches on its
			// own; otherwise the key is the set id, or an empty string when there is none.
			val cacheKey = if (targetSetId != null && isKnownMultiSongAlbum(targetSetId) && observedIdentity != null && currentPlayableTargetId != null && (targetSetId == observedIdentity.selectionId || targetSetId == observedIdentity.albumId)) {
				// For multi-song entries with stable identity. This represents the actual playable song.
				currentPlayableTargetId
			} else {
				targetSetId ?: ""
			}
			val aliasKey = resolveTracklistCacheAliasId(cacheKey)

            // The festival is one of the cache lookup keys: a blank festival name falls back to
            // the set title, and a missing set or festival gives null.
            val effectiveFestival = if (targetSet != null && targetSet.festivalName != null) {
                targetSet.festivalName.ifBlank { targetSet.title }
            } else null

            // With no URL only the cache can help, and this path clears the loading flag itself
            // before it returns.
            if (finalUrl.isNullOrBlank()) {
                val cached = getCachedByAnyKey(cacheKey, aliasKey, targetSet, effectiveFestival)
                if (!isCurrentRequest(requestSeq, targetSetId)) return
                if (cached != null) {
                    _tracklist.value = cached
                    _isIncompleteTracklist.value = false
                    Log.d("LivesetViewModel", "Tracklist from cache (no url): ${cached.tracks.size} tracks")
                } else {
                    _tracklistError.value = "Geen tracklist beschikbaar"
                }
                _isTracklistLoading.value = false
                return
            }

            // Normalize to a /tracklist/ path unless it is a full URL or contains 1001.tl
            if (!finalUrl.contains("1001.tl")) {
                if (finalUrl.startsWith("http")) {
                     finalUrl = finalUrl.replace("1001tracklists.comtracklist", "1001tracklists.com/tracklist")
                     
                } else if (!finalUrl.startsWith("/tracklist/")) {
                    finalUrl = if (finalUrl.startsWith("/")) "/tracklist$finalUrl" else "/tracklist/$finalUrl"
                }
            }
            
            // Stays false on a null result, an empty result or an exception, so that the cache
            // fallback below runs.
            var fetched = false
            // Try Network
            try {
                val result = RetrofitClient.discoveryApiService.getTracklist(finalUrl)
                if (!isCurrentRequest(requestSeq, targetSetId)) return
                if (result != null && result.tracks.isNotEmpty()) {
                    fetched = true
                    _tracklist.value = result
                    // An incomplete tracklist for this song.
					// Heuristic: if only a small fraction (less than 25%) of the tracks
					// have a known timestamp, then it's truly incomplete.
					val totalTracks = result.tracks.size
					// A track counts as timed only if its display is non-empty and not "00:00" and
					// its seconds are positive.
					val tracksWithTimestamps = result.tracks.count {
						it.effectiveTimestampDisplay != "00:00" &&
						it.effectiveTimestampDisplay.isNotEmpty() &&
						it.effectiveTimestampSeconds > 0
					}
					// Example: 20 tracks with 4 timed gives 4 < 5, which is incomplete, while 5
					// timed tracks counts as complete.
					_isIncompleteTracklist.value = tracksWithTimestamps < totalTracks * 0.25
					Log.d("LivesetViewModel", "Tracklist fetched: ${result.tracks.size} tracks from $finalUrl")
                    // Only network results that have tracks are written to the cache.
                    saveToCache(cacheKey, aliasKey, targetSet, effectiveFestival, result)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of falling back
                // to the cache.
                throw e
            } catch (e: Exception) {
                if (!isCurrentRequest(requestSeq, targetSetId)) return
                Log.w("LivesetViewModel", "Network fetch failed, trying cache: ${e.message}")
                // Fallthrough to cache
            }
            if (!isCurrentRequest(requestSeq, targetSetId)) return

            if (!fetched) {
                val cached = getCachedByAnyKey(cacheKey, aliasKey, targetSet, effectiveFestival)
                if (!isCurrentRequest(requestSeq, targetSetId)) return
                if (cached != null) {
                    _tracklist.value = cached
                    _isIncompleteTracklist.value = false
                    Log.d("LivesetViewModel", "Tracklist from cache (offline): ${cached.tracks.size} tracks")
                } else {
                    _tracklistError.value = "Kon tracklist niet ophalen (geen internet en geen cache)"
                }
            }
            
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as a tracklist error.
            throw e
        } catch (e: Exception) {
            if (isCurrentRequest(requestSeq, targetSetId)) {
                Log.e("LivesetViewModel", "Failed to fetch tracklist: ${e.message}", e)
                _tracklistError.value = e.message ?: "Fout bij ophalen tracklist"
                _isIncompleteTracklist.value = false
            }
        } finally {
            // Only the current request clears the loading flag, because a newer request owns it
            // while that request runs.
            if (isCurrentRequest(requestSeq, targetSetId)) {
                _isTracklistLoading.value = false
            }
        }
    }
private fun LivesetViewModel.isCurrentRequest(requestSeq: Long, targetSetId: String?): Boolean {
        // Both must hold: the sequence number still matches the latest one, and the target set is
        // still the active one.
        return requestSeq == tracklistRequestSeq.get() && isTracklistTargetStillActive(targetSetId)
    }
private fun LivesetViewModel.getCachedByAnyKey(setKey: String?, aliasKey: String?, set: LivesetItem?, festival: String?): TracklistResponse? {
        return OfflineStorage.getCachedTracklistForSet(
            getApplication<Application>(),
            setKey,
            aliasKey,
            set?.djName,
            festival
        )
    }
private fun LivesetViewModel.saveToCache(setKey: String?, aliasKey: String?, set: LivesetItem?, festival: String?, response: TracklistResponse) {
        OfflineStorage.saveTracklistCacheForSet(
            getApplication<Application>(),
            response,
            setKey,
            aliasKey,
            set?.djName,
            festival
        )
    }
