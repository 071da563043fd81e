/*
 * Handles a broadcast that pairs an album track with a chosen artist and title. It first dismisses
 * that track's notification, then sends the choice to the discovery API on an IO coroutine and
 * reports the result as a toast; on success the set's cached tracklist, which set pages read
 * first, gets the same change. goAsync keeps the broadcast pending while the network call runs.
 */
package com.example.beatmonkey.crystal.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.util.NotificationHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackResolveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing album id, artist or title ends handling silently, but a missing index falls
        // back to -1 and is still sent to the API.
        val albumId = intent.getStringExtra(EXTRA_ALBUM_ID) ?: return
        val trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1)
        val artist = intent.getStringExtra(EXTRA_RESOLVED_ARTIST) ?: return
        val title = intent.getStringExtra(EXTRA_RESOLVED_TITLE) ?: return

        // For example, track index 3 cancels notification 10003, while index -1 cancels nothing.
        if (trackIndex != -1) {
            // The track's notification uses the track index offset by 10000
            NotificationHelper.cancelNotification(context, trackIndex + 10000)
        }

        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Resolving track $trackIndex for album $albumId -> $artist - $title")
                
                val response = BeatmonkeyApiClient.discoveryApiService.resolveIdTrack(
                    albumId,
                    trackIndex,
                    artist,
                    title
                )
                if (response.success) {
                    // Under the id sent and the album the server resolved it to: a set page caches under both.
                    listOf(albumId, response.albumId).filter { it.isNotBlank() }.distinct().forEach { id ->
                        OfflineStorage.getCachedTracklist(context, id)?.let { cached ->
                            OfflineStorage.saveTracklistCache(context, id, cached.copy(tracks = cached.tracks.mapIndexed { index, track ->
                                if (index == trackIndex) track.copy(artist = artist, title = title, title_raw = "$artist - $title") else track
                            }))
                        }
                    }
                }
                
                // Toasts must be shown on the main thread, so the dispatcher switches back from IO
                // first. The application context is used because onReceive has already returned by
                // this point.
                withContext(Dispatchers.Main) {
                    if (response.success) {
                        Toast.makeText(context.applicationContext, "Track opgeslagen: $artist - $title", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context.applicationContext, "Fout bij opslaan: ${response.error ?: "Onbekende fout"}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to resolve track: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context.applicationContext, "Fout bij opslaan track: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on success and on failure alike, so the pending broadcast obtained from
                // goAsync is always released.
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val TAG = "TrackResolveReceiver"
        val ACTION_RESOLVE_TRACK = "com.example.beatmonkey.crystal.ACTION_RESOLVE_TRACK"
        const val EXTRA_ALBUM_ID = "album_id"
        const val EXTRA_TRACK_INDEX = "track_index"
        const val EXTRA_RESOLVED_ARTIST = "resolved_artist"
        const val EXTRA_RESOLVED_TITLE = "resolved_title"
    }
}
