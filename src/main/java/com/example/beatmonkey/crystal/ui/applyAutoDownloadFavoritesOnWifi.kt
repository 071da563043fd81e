/*
 * Saves the Wi-Fi auto-download setting for favorites, then passes the current favorite tracks to
 * the coordinator. The coordinator starts or cancels downloads through callbacks that check
 * whether a track is already stored, find the active Wi-Fi network and launch a job. Tracks it
 * cancels get their statuses reset afterwards.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.OfflineStorage

internal suspend fun applyAutoDownloadFavoritesOnWifi(
    enabled: Boolean,
    model: LivesetViewModel,
    context: Context
) {
    NavidromeClient.preferencesManager.setAutoDownloadFavoritesOnWifi(enabled)

    val boundContext = context
    val favorites = model.currentFavoriteTracksSnapshot(boundContext)
    val (cancelledTrackIds) = model.autoDownloadCoordinator.setAutoDownloadEnabled(
        enabled = enabled,
        pendingFavorites = favorites,
        isDownloaded = { trackId -> OfflineStorage.isDownloaded(boundContext, trackId) },
        resolveCurrentWifi = { model.resolveActiveWifiNetwork(boundContext) },
        launchDownload = { track, origin, network ->
            model.launchDownloadJob(boundContext, track, origin, network)
        }
    )

    // An empty cancelled list skips the reset call.
    if (cancelledTrackIds.isNotEmpty()) {
        model.resetCancelledDownloadStatuses(boundContext, cancelledTrackIds)
    }
}
