/*
 * Synchronously restores the last playback state from the "playback_state" SharedPreferences into
 * the view model. The stored position is range-checked. The state is applied only when it was
 * saved within seven days, nothing is playing, and any observed playback identity matches the
 * stored id.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException

internal fun restorePlaybackState(context: Context, model: LivesetViewModel) {
    try {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("playback_state", Context.MODE_PRIVATE)
        // An empty or missing albumId means nothing was saved, and the function does nothing.
        val albumId = prefs.getString("albumId", "") ?: ""

        if (albumId.isNotEmpty()) {
            val timestamp = prefs.getLong("timestamp", 0L)
            // Use positionMs for millisecond precision, falling back to positionSeconds
            val positionMs = prefs.getLong("positionMs", 0L)
                .takeIf { it > 0 }
                ?: (prefs.getLong("positionSeconds", 0L) * 1000L)
            // The position read above uses positionMs only when it is positive; otherwise
            // positionSeconds × 1000 is used, so 0 ms with 95 s stored gives 95,000 ms.
            val durationSeconds = prefs.getLong("durationSeconds", 0L)

            // Validate position: if it's negative or past the track duration, it's invalid
            val safePositionMs = if (positionMs < 0 || (durationSeconds > 0 && positionMs >= durationSeconds * 1000L)) {
                // Unlike the server path, zero is kept as is; only negative values, or values at
                // or past the duration when a duration is known, are reset. Example: a 3600 s
                // duration and 3,600,000 ms gives 0.
                0L
            } else {
                positionMs
            }

            // isPlaying is copied from preferences as stored, and the saved timestamp is kept
            // rather than refreshed.
            val savedState = SavedPlaybackState(
                albumId = albumId,
                albumName = prefs.getString("albumName", "") ?: "",
                artistName = prefs.getString("artistName", "") ?: "",
                festivalName = prefs.getString("festivalName", "") ?: "",
                year = prefs.getString("year", "") ?: "",
                durationSeconds = prefs.getLong("durationSeconds", 0L),
                coverUrl = prefs.getString("coverUrl", "") ?: "",
                audioUrl = prefs.getString("audioUrl", "") ?: "",
                positionSeconds = safePositionMs / 1000,
                positionMs = safePositionMs,
                isPlaying = prefs.getBoolean("isPlaying", false),
                timestamp = timestamp
            )

            // Only restore if saved within last 7 days
            if (timestamp > 0 && System.currentTimeMillis() - timestamp < 7 * 24 * 60 * 60 * 1000L) {
                // If playback has already been started, don't overwrite it
                // with older saved state from SharedPreferences
                if (model._isPlaying.value) {
                    // The window is 7 × 86,400,000 = 604,800,000 ms, and a timestamp of 0 never
                    // passes it.
                    return
                }
                // Also skip the restore if the observed playback identity differs
                if (model.observedPlaybackIdentity != null &&
                    !model.matchesObservedPlaybackIdentity(albumId)
                ) {
                    return
                }
                model._savedPlaybackState.value = savedState
                if (model._currentPlayingSet.value == null) {
                    // If toLivesetItem returns null, the current set stays empty while the saved
                    // state is still published.
                    savedState.toLivesetItem()?.let { model._currentPlayingSet.value = it }
                }
                model.refreshRestoredSetMetadata(savedState.albumId)
            }
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Log.e("LivesetViewModel", "Error restoring playback state", e)
    }
}
