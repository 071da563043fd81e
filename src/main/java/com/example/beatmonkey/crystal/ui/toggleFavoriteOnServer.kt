/*
 * Flips a set's star on the server according to its current favorite flag. Starring also requests
 * an auto-download. Unstarring deletes the local download and republishes both download lists.
 * Server errors are only printed, so the local steps still run when the star call fails.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import com.example.beatmonkey.crystal.data.AutoDownloadTrigger
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.OfflineStorage

internal suspend fun toggleFavoriteOnServer(
    isFav: Boolean,
    set: LivesetItem,
    context: Context,
    model: LivesetViewModel
) {
    try {
        if (!isFav) {
            // Zet Ster (Star)
            try {
                if (set.id.startsWith("al-")) NavidromeClient.apiService.star(albumId = set.id)
                else NavidromeClient.apiService.star(id = set.id)
            } catch (e: Exception) { e.printStackTrace() }

            // Vraag een automatische download aan voor de nieuwe favoriet
            model.requestAutoDownload(context, set, AutoDownloadTrigger.NEW_FAVORITE)
        } else {
            // Haal Ster weg (Unstar)
            try {
                if (set.id.startsWith("al-")) NavidromeClient.apiService.unstar(albumId = set.id)
                // A set starred as an album is listed by its first song: its album loses the star too.
                else NavidromeClient.apiService.unstar(id = set.id, albumId = NavidromeClient.apiService.getSong(set.id).subsonicResponse.song?.albumId)
            } catch (e: Exception) { e.printStackTrace() }

            // Verwijder de download en werk de downloadlijsten bij
            OfflineStorage.removeDownloadedTrack(context, set.id)
            // The list is reread from storage after removal, so both flows show the same
            // post-removal state.
            val downloadedTracks = OfflineStorage.getDownloadedTracks(context)
            model._downloadedTrackItems.value = downloadedTracks
            model._downloadedTracks.value = downloadedTracks.map { it.toLivesetItem() }
        }
    } catch (e: Exception) { e.printStackTrace() }
}
