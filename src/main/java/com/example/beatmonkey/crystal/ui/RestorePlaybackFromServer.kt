/*
 * Rebuilds the resume state from the server's play queue and applies it only if nothing newer has
 * happened while the network and song lookups were in flight. The queue's current song becomes a
 * LivesetItem, built from the queue entry or fetched through the repository. The server position
 * is then reduced to zero when it is out of range, written by another client, or too old, and a
 * recent local SharedPreferences position for the same set can override it. The result is
 * published to the view model, written back to the "playback_state" preferences and to
 * NavidromeClient.preferencesManager.
 */
package com.example.beatmonkey.crystal.ui

import android.app.Application
import android.content.Context
import android.util.Log
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import java.util.concurrent.CancellationException

/**
 * Restore playback state from the server's play queue.
 */
internal suspend fun restorePlaybackFromServer(
            context: Context?,
            model: LivesetViewModel,
            stateAtRequest: SavedPlaybackState?,
        ) {
            try {
                // The application context is used for reading preferences; when no context is
                // passed, the model's Application supplies it.
                val appContext = context?.applicationContext ?: model.getApplication<Application>().applicationContext
                val response = NavidromeClient.apiService.getPlayQueue()
                // Any non-"ok" status ends the restore without touching view model state.
                if (response.subsonicResponse.status != "ok") return
                val playQueue = response.subsonicResponse.playQueue ?: return
                // The current id is chosen in this order: playQueue.current, then the first
                // entry's id; if neither exists there is nothing to restore.
                val currentSongId = playQueue.current ?: playQueue.entry?.firstOrNull()?.id ?: return
                // A missing position becomes 0, which the range check below turns into "start from
                // the beginning".
                val positionMs = playQueue.position ?: 0L

                // Safety: if a playback was already triggered by the time we got here, ignore server queue.
                if (model._isPlaying.value) {
                    Log.d("LivesetViewModel", "restorePlaybackFromServer: already playing, ignoring server queue")
                    return
                }

                // The current id may not be among the entries; the repository fallback below then
                // looks the current song up by its id.
                val currentEntry = playQueue.entry?.firstOrNull { it.id == currentSongId }
                val liveset = if (currentEntry != null) {
                    currentEntry.let { song ->
                        val coverUrl = song.coverArt
                            ?: song.albumId
                            ?: song.id
                        // The cover art id falls back from coverArt to albumId to the song id
                        // itself, and is requested at size 300.
                        val coverArtUrl = NavidromeClient.getCoverArtUrl(coverUrl, 300)
                        val audioUrl = NavidromeClient.getAuthenticatedUrl(
                            endpoint = "stream",
                            params = mapOf("id" to song.id)
                        )
                        // Missing metadata gets defaults: a blank title becomes "Liveset" and a
                        // missing duration becomes 3600 seconds.
                        LivesetItem(
                            id = song.id,
                            title = song.title.ifBlank { "Liveset" },
                            djName = song.artist ?: "Unknown DJ",
                            festivalName = song.album ?: "",
                            year = song.year?.toString() ?: "",
                            durationSeconds = (song.duration ?: 3600).toLong(),
                            coverUrl = coverArtUrl,
                            audioUrl = audioUrl
                        )
                    }
                } else {
                    // getSong returns a Result; a failure or a null song ends the restore.
                    val songResult = model.repository.getSong(currentSongId)
                    songResult.getOrNull()?.let { song ->
                        val coverUrl = song.coverArt
                            ?: song.albumId
                            ?: song.id
                        val coverArtUrl = NavidromeClient.getCoverArtUrl(coverUrl, 300)
                        val audioUrl = NavidromeClient.getAuthenticatedUrl(
                            endpoint = "stream",
                            params = mapOf("id" to song.id)
                        )
                        LivesetItem(
                            id = song.id,
                            title = song.title.ifBlank { "Liveset" },
                            djName = song.artist ?: "Unknown DJ",
                            festivalName = song.album ?: "",
                            year = song.year?.toString() ?: "",
                            durationSeconds = (song.duration ?: 3600).toLong(),
                            coverUrl = coverArtUrl,
                            audioUrl = audioUrl
                        )
                    } ?: return  // even getSong() failed — skip this restore
                }

                // Another async restore may have already applied leftover state while this request was in
                // flight. Only commit the queue-derived state if nothing newer/newer-playing won the race.
                if (model._savedPlaybackState.value !== stateAtRequest) {
                    // The comparison is by reference with !==, so any reassignment counts as a
                    // change, even one with equal contents.
                    return
                }
                // Checked again here because the suspending calls above gave playback a chance to
                // start since the first check.
                if (model._isPlaying.value) {
                    return
                }

                // Apply the same identity guard: if the user started a new set while
                // we were waiting for getSong(), we must not overwrite the resume state.
                val confirmed = model.confirmedPlaybackIdentity
                // A confirmed identity for a different set means the user picked something else,
                // so this restore is dropped.
                if (confirmed != null && confirmed.selectionId != liveset.id) {
                    return
                }
                // The observed identity check applies only when one has been recorded.
                if (model.observedPlaybackIdentity != null &&
                    !model.matchesObservedPlaybackIdentity(liveset.id)) {
                    return
                }

                // With the default duration of 3600 s this is 3,600,000 ms; a position of
                // 3,700,000 ms would then be reset to 0.
                val durationMs = liveset.durationSeconds * 1000L

                // Validate position: a non-positive position or one past the end means "no resume"
                var safePositionMs = if (positionMs <= 0 || (durationMs > 0 && positionMs >= durationMs)) 0L else positionMs

                // Only trust a server position written by this app: if changedBy names another
                // client, the position is ignored. An empty changedBy is accepted.
                val changedBy = playQueue.changedBy ?: ""
                // The check runs only when a position survived the range check, and the name match
                // is case-insensitive and by substring.
                if (safePositionMs > 0 && changedBy.isNotBlank() && !changedBy.contains("crystal", ignoreCase = true)) {
                    Log.d("LivesetViewModel", "restorePlaybackFromServer: ignoring server position (changedBy=$changedBy not crystal)")
                    safePositionMs = 0L
                }

                // Stale queue guard: if the last playQueue update is >24h old the resume position is ignored.
                val changedTimestamp = playQueue.changed ?: ""
                if (safePositionMs > 0 && changedTimestamp.isNotBlank()) {
                    try {
                        // Only the first 19 characters are parsed, so any zone suffix is dropped
                        // and the time is read in the device's default zone; a parse failure is
                        // swallowed and keeps the position.
                        val srvInst = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                            .parse(changedTimestamp.take(19))
                        // 24 × 3,600,000 = 86,400,000 ms.
                        if (srvInst != null && System.currentTimeMillis() - srvInst.time > 24 * 3_600_000L) {
                            safePositionMs = 0L
                            Log.d("LivesetViewModel", "restorePlaybackFromServer: ignoring server position (changed > 24h ago)")
                        }
                    } catch (_: Exception) {}
                }

                // Prefer the local SharedPreferences position if it is for the same track,
                // within its duration and less than 1 hour old.
                var resumePositionMs = safePositionMs
                // If preferences cannot be opened, the local position counts as 0 and the server
                // value stands.
                val prefs = try {
                    appContext.getSharedPreferences("playback_state", Context.MODE_PRIVATE)
                } catch (_: Exception) {
                    null
                }
                val localMs = prefs?.getLong("positionMs", 0L) ?: 0L
                val localAlbum = prefs?.getString("albumId", "")
                // The local position can win even after the server position was zeroed. For
                // example, with a server value of 0 and a local 120,000 ms saved ten minutes ago
                // for the same id, within a 3,600,000 ms duration, the set resumes at 120,000 ms.
                if (localAlbum == liveset.id && localMs > 0 && localMs < durationMs) {
                    // Local was saved recently (within the hour): trust it over the server position
                    val localTs = prefs?.getLong("timestamp", 0L) ?: 0L
                    if (localTs > 0 && System.currentTimeMillis() - localTs < 3_600_000L) {
                        resumePositionMs = localMs
                        Log.d("LivesetViewModel", "restorePlaybackFromServer: using local position $localMs (server had $safePositionMs)")
                    }
                }

                Log.d("LivesetViewModel", "Restored playback from server playQueue: id=${liveset.id}, title=${liveset.title}, posMs=$resumePositionMs")

                // The state is always stored as paused and stamped with the current time.
                // positionSeconds truncates, so 125,900 ms becomes 125.
                val serverState = SavedPlaybackState(
                    albumId = liveset.id,
                    albumName = liveset.title,
                    artistName = liveset.djName,
                    festivalName = liveset.festivalName,
                    year = liveset.year,
                    durationSeconds = liveset.durationSeconds.toLong(),
                    coverUrl = liveset.coverUrl,
                    audioUrl = liveset.audioUrl,
                    positionSeconds = resumePositionMs / 1000,
                    positionMs = resumePositionMs,
                    isPlaying = false,
                    timestamp = System.currentTimeMillis()
                )
                // The state is published first. The current set is filled in only if it is empty,
                // so a set that is already shown is never replaced. The metadata refresh then runs
                // for the restored id.
                model._savedPlaybackState.value = serverState
                if (model._currentPlayingSet.value == null) {
                    model._currentPlayingSet.value = liveset
                }
                model.refreshRestoredSetMetadata(serverState.albumId)
                try {
                    // The same keys that restorePlaybackState reads are written here. apply()
                    // writes asynchronously, and a failure is only logged.
                    val sp = (context ?: model.getApplication<Application>()).getSharedPreferences("playback_state", Context.MODE_PRIVATE)
                    sp.edit()
                        .putString("albumId", serverState.albumId)
                        .putString("albumName", serverState.albumName)
                        .putString("artistName", serverState.artistName)
                        .putString("festivalName", serverState.festivalName)
                        .putString("year", serverState.year)
                        .putLong("durationSeconds", serverState.durationSeconds)
                        .putString("coverUrl", serverState.coverUrl)
                        .putString("audioUrl", serverState.audioUrl)
                        .putLong("positionSeconds", serverState.positionSeconds)
                        .putLong("positionMs", serverState.positionMs)
                        .putBoolean("isPlaying", false)
                        .putLong("timestamp", serverState.timestamp)
                        .apply()
                } catch (e: Exception) {
                    Log.e("LivesetViewModel", "Error saving restored server state to prefs", e)
                }
                // Persist the restored position
                NavidromeClient.preferencesManager.savePlaybackPosition(liveset.id, resumePositionMs)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops. Every other failure is logged
                // and leaves the state as it was.
                if (e is CancellationException) throw e
                Log.w("LivesetViewModel", "restorePlaybackFromServer failed: ${e.message}")
            }
        }
