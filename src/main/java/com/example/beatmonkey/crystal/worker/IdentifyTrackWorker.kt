/*
 * Queues and runs a one-off background job that asks the discovery service which track plays at a
 * given second of an album, then reports the outcome as a notification. Callers use the
 * companion's enqueue, which packs the album id, track position, cue second and set labels into
 * the work input and requires a network connection. doWork later reads those same keys back and
 * filters out ids that fail the album-id check. It then calls the API on the IO dispatcher and
 * switches to the main dispatcher to post an identified, no-match or error notification. Every
 * path except a missing album id ends in success, so the job is never retried.
 */
package com.example.beatmonkey.crystal.worker

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.data.isValidNavidromeAlbumId
import com.example.beatmonkey.crystal.util.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Achtergrond worker voor on-demand track identificatie vanuit de set-detail UI.
 *
 * Flow:
 * 1. Ontvang albumId + cue-seconds via inputData
 * 2. Valideer de albumId
 * 3. Roep identifyTrackByAlbum(albumId, seconds) aan bij Discovery API
 * 4. Bij succes: toon notificatie met artiest en titel
 * 5. Bij geen match / fout: toon passende notificatie
 *
 * De worker bevat de albumId, trackIndex, trackNumber, cueSeconds en set-gegevens
 * in zijn inputData.
 */
class IdentifyTrackWorker(
    context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    companion object {
        const val TAG = "IdentifyTrackWorker"

        // Input data keys
        const val KEY_ALBUM_ID = "album_id"
        /**
         * These keys are shared by enqueue and doWork; renaming one without the other makes doWork
         * silently fall back to its defaults.
         */
        const val KEY_TRACK_INDEX = "track_index"
        const val KEY_TRACK_NUMBER = "track_number"
        const val KEY_CUE_SECONDS = "cue_seconds"
        const val KEY_SET_TITLE = "set_title"
        const val KEY_SET_ARTIST = "set_artist"

        /**
         * Maakt en plaatst een [OneTimeWorkRequest] via [WorkManager].
         */
        fun enqueue(
            context: Context,
            albumId: String,
            trackIndex: Int,
            trackNumber: Int,
            cueSeconds: Int,
            setTitle: String,
            setArtist: String
        ) {
            // The set title and artist travel along only so the notification can show them; the
            // worker never sends them to the API.
            val inputData = Data.Builder()
                .putString(KEY_ALBUM_ID, albumId)
                .putInt(KEY_TRACK_INDEX, trackIndex)
                .putInt(KEY_TRACK_NUMBER, trackNumber)
                .putInt(KEY_CUE_SECONDS, cueSeconds)
                .putString(KEY_SET_TITLE, setTitle)
                .putString(KEY_SET_ARTIST, setArtist)
                .build()

            val request = OneTimeWorkRequest.Builder(IdentifyTrackWorker::class.java)
                .setInputData(inputData)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // Each call enqueues an independent request with no unique name, so repeated requests
            // for the same track all run.
            WorkManager.getInstance(context).enqueue(request)
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // A missing album id is the only path that returns failure, and it posts no
            // notification.
            val albumId = inputData.getString(KEY_ALBUM_ID) ?: return@withContext Result.failure()
            // Track index and number default to -1 when absent; they are passed through to the
            // notifications unchanged.
            val trackIndex = inputData.getInt(KEY_TRACK_INDEX, -1)
            val trackNumber = inputData.getInt(KEY_TRACK_NUMBER, -1)
            // Without a cue value the lookup is done at 60 seconds into the album.
            val cueSeconds = inputData.getInt(KEY_CUE_SECONDS, 60)
            val setTitle = inputData.getString(KEY_SET_TITLE) ?: ""
            val setArtist = inputData.getString(KEY_SET_ARTIST) ?: ""

            // Pre-filter: controleer of de albumId een geldig Navidrome albumId is
            if (!isValidNavidromeAlbumId(albumId)) {
                Log.w(TAG, "Ongeldig Navidrome albumId: $albumId")
                // The track's identity and set labels still go into this notification, with a
                // custom message in place of the helper's default text.
                withContext(Dispatchers.Main) {
                    NotificationHelper.showTrackNoMatchNotification(
                        applicationContext, albumId, trackIndex, trackNumber,
                        setTitle, setArtist,
                        "⚠️ Track bestaat niet in de bibliotheek"
                    )
                }
                // Returning success keeps WorkManager from rerunning a job whose id will never
                // pass the check.
                return@withContext Result.success()
            }

            // Voer identificatie uit
            Log.d(TAG, "Identifying track $trackNumber at ${cueSeconds}s from album $albumId")

            // This suspending call runs on the IO dispatcher set up in doWork; any exception it
            // throws, such as a network error, goes to the catch block below.
            val response = BeatmonkeyApiClient.discoveryApiService
                .identifyTrackByAlbum(albumId, cueSeconds)

            withContext(Dispatchers.Main) {
                // A response flagged as success but with a blank artist, for example " ", still
                // counts as no match; a blank title alone does not.
                if (response.success && response.artist.isNotBlank()) {
                    Log.d(TAG, "Identified: ${response.artist} - ${response.title}")
                    NotificationHelper.showTrackIdentifiedNotification(
                        context = applicationContext,
                        albumId = albumId,
                        trackIndex = trackIndex,
                        trackNumber = trackNumber,
                        artist = response.artist,
                        title = response.title,
                        setTitle = setTitle,
                        setArtist = setArtist
                    )
                } else {
                    Log.w(TAG, "No match found")
                    NotificationHelper.showTrackNoMatchNotification(
                        context = applicationContext,
                        albumId = albumId,
                        trackIndex = trackIndex,
                        trackNumber = trackNumber,
                        setTitle = setTitle,
                        setArtist = setArtist
                    )
                }
            }
            Result.success()
        } catch (e: Exception) {
            // Catches failures from the validation, the API call and the notification helpers
            // alike; the exception message, or a fallback text when it is null, becomes the error
            // notification body.
            Log.e(TAG, "Identify failed: ${e.message}", e)
            withContext(Dispatchers.Main) {
                NotificationHelper.showTrackErrorNotification(
                    applicationContext,
                    e.message ?: "Onbekende fout"
                )
            }
            // Geef "success" terug zodat WorkManager niet opnieuw probeert (backoff)
            Result.success()
        }
    }
}
