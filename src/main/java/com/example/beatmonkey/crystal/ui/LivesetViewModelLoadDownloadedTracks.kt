/*
 * Reloads the downloaded tracks from offline storage and publishes both the stored items and their
 * LivesetItem conversions.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import com.example.beatmonkey.crystal.data.OfflineStorage

internal suspend fun LivesetViewModel.reloadDownloadedTracks(context: Context) {
    val offlineTracks = OfflineStorage.getDownloadedTracks(context)
    _downloadedTrackItems.value = offlineTracks
    _downloadedTracks.value = offlineTracks.map { it.toLivesetItem() }
}
