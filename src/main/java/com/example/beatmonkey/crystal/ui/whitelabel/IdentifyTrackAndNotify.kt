/*
 * Asks the discovery API to identify the track at a start offset within a liveset and turns the
 * answer into one of three notifications. The network call runs on the IO dispatcher, and every
 * notification is posted on Main. A match needs both the success flag and a non-blank artist;
 * anything else is reported as no match. Any exception other than cancellation becomes an error
 * notification.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import com.example.beatmonkey.crystal.data.BeatmonkeyApiClient
import com.example.beatmonkey.crystal.util.NotificationHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers

/** Identifies the track at the given cue point and posts a notification with the result. */
internal suspend fun identifyTrackAndNotify(
    livesetId: String,
    trackStartSeconds: Int,
    context: Context,
    model: SetTrackRowModel,
    crateItem: CrateItem
) {
    try {
        val response = kotlinx.coroutines.withContext(Dispatchers.IO) {
            BeatmonkeyApiClient.discoveryApiService.identifyTrackByAlbum(livesetId, trackStartSeconds)
        }
        kotlinx.coroutines.withContext(Dispatchers.Main) {
            if (response.success && response.artist.isNotBlank()) {
                NotificationHelper.showTrackIdentifiedNotification(
                    context    = context,
                    livesetId  = livesetId,
                    index      = model.index, trackNumber = model.trackNumber,
                    artist     = response.artist,
                    title      = response.title,
                    crateTitle = crateItem.rawTitle,
                    dj         = crateItem.dj
                )
            } else {
                NotificationHelper.showTrackNoMatchNotification(
                    context    = context,
                    livesetId  = livesetId,
                    index      = model.index, trackNumber = model.trackNumber,
                    crateTitle = crateItem.rawTitle,
                    dj         = crateItem.dj
                )
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so the calling coroutine still stops instead of posting an error notification.
        throw e
    } catch (e: Exception) {
        kotlinx.coroutines.withContext(Dispatchers.Main) {
            // A null exception message falls back to a fixed text.
            NotificationHelper.showTrackErrorNotification(
                context = context,
                error   = e.message ?: "Error identifying track"
            )
        }
    }
}
