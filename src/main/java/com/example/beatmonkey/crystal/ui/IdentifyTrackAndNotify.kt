/*
 * Asks the discovery API which track plays at cueSeconds in the given album, then posts one of
 * three notifications: identified, no match, or error. The request runs on whatever dispatcher
 * calls this suspend function, and only the notification calls are switched to Dispatchers.Main.
 * An Exception thrown by the request or by the notification calls is logged and turned into the
 * error notification, so nothing is rethrown to the caller.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import android.util.Log
import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.util.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Identifies the track at the cue position and reports the outcome as a notification on the main thread.
internal suspend fun identifyTrackAndNotify(
    track: TracklistTrack,
    cueSeconds: Int,
    targetAlbumId: String,
    context: Context,
    index: Int,
    sTitle: String,
    sArtist: String
) {
    try {
        Log.d("TrackIdentify", "Identifying track #${track.position} at ${cueSeconds}s (displayTime=${track.displayTime}) from album $targetAlbumId")
        // The cue is sent as whole seconds relative to the album, for example 754 for a point
        // 12:34 into the set.
        val response = BeatmonkeyApiClient.discoveryApiService.identifyTrackByAlbum(targetAlbumId, cueSeconds)

        // Notifications are posted from the main thread while the network work stays off it.
        withContext(Dispatchers.Main) {
            // A success flag alone is not enough: a blank artist also counts as no match, so
            // success=true with artist " " takes the no-match path.
            if (response.success && response.artist.isNotBlank()) {
                Log.d("TrackIdentify", "Success: ${response.artist} - ${response.title}")
                NotificationHelper.showTrackIdentifiedNotification(
                    context,
                    targetAlbumId,
                    index,
                    track.position,
                    response.artist,
                    response.title,
                    sTitle,
                    sArtist
                )
            } else {
                // The no-match notification carries no response text, so the API's error message
                // shows up only in the log.
                Log.w("TrackIdentify", "No match: ${response.error}")
                NotificationHelper.showTrackNoMatchNotification(
                    context,
                    targetAlbumId,
                    index,
                    track.position,
                    sTitle,
                    sArtist
                )
            }
        }
    } catch (e: Exception) {
        Log.e("TrackIdentify", "Error: ${e.message}", e)
        // The caller gets a generic message if the exception has none, because the message is
        // null.
        withContext(Dispatchers.Main) {
            NotificationHelper.showTrackErrorNotification(
                context,
                e.message ?: "Fout bij trackherkenning"
            )
        }
    }
}
