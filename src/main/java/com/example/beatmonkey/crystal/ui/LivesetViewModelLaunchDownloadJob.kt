/*
 * Runs one track download inside a coroutine and records its outcome in the per-set download
 * status map, refreshing the cached downloaded-track lists on success. Automatic downloads use the
 * bound network and a check that asks autoDownloadCoordinator whether automatic transfers are
 * still allowed; manual downloads pass no network and always continue. The finally block tells the
 * coordinator this set is finished on every exit path.
 */
package com.example.beatmonkey.crystal.ui

import android.content.Context
import android.net.Network
import com.example.beatmonkey.crystal.data.DownloadOrigin
import com.example.beatmonkey.crystal.data.DownloadStatus
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.OfflineStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun LivesetViewModel.launchDownloadJob(
        scope: CoroutineScope,
        appContext: Context,
        set: LivesetItem,
        origin: DownloadOrigin,
        boundNetwork: Network?) {
    try {
        // Automatic downloads stay on the bound network and stop once automatic transfers are no longer allowed.
        val downloadNetwork = if (origin == DownloadOrigin.AUTOMATIC) boundNetwork else null
        // The lambda is the continue check given to downloadTrack; it is always true for manual
        // downloads, so only automatic ones can be stopped this way.
        val resultSet = OfflineStorage.downloadTrack(appContext, set, downloadNetwork) {
            if (origin == DownloadOrigin.AUTOMATIC) {
                autoDownloadCoordinator.isAutomaticTransferAllowed(boundNetwork)
            } else {
                true
            }
        }
        if (resultSet) {
            _downloadStatusMap.value = _downloadStatusMap.value + (set.id to DownloadStatus.DOWNLOADED)
            // Both flows are reloaded from storage rather than updated by appending this set, so
            // they match exactly what storage reports.
            val downloadedItems = OfflineStorage.getDownloadedTracks(appContext)
            _downloadedTrackItems.value = downloadedItems
            _downloadedTracks.value = downloadedItems.map { it.toLivesetItem() }
        } else if (
                origin == DownloadOrigin.AUTOMATIC &&
                !autoDownloadCoordinator.isAutomaticTransferAllowed(boundNetwork)
        ) {
            // A failed automatic download after transfers were disallowed counts as stopped, not
            // as an error, so the status falls back to what is on disk.
            _downloadStatusMap.value = _downloadStatusMap.value + (
                    set.id to if (OfflineStorage.isDownloaded(appContext, set.id)) {
                        DownloadStatus.DOWNLOADED
                    } else {
                        DownloadStatus.NOT_DOWNLOADED
                    }
                    )
        } else {
            _downloadStatusMap.value = _downloadStatusMap.value + (set.id to DownloadStatus.ERROR)
        }
    } catch (cancelled: CancellationException) {
        // The status is reset only when no finished file exists, and the exception is rethrown so
        // the coroutine still ends as cancelled instead of landing in the ERROR branch below.
        if (!OfflineStorage.isDownloaded(appContext, set.id)) {
            _downloadStatusMap.value = _downloadStatusMap.value + (set.id to DownloadStatus.NOT_DOWNLOADED)
        }
        throw cancelled
    } catch (e: Exception) {
        e.printStackTrace()
        if (
                origin == DownloadOrigin.AUTOMATIC &&
                !autoDownloadCoordinator.isAutomaticTransferAllowed(boundNetwork)
        ) {
            _downloadStatusMap.value = _downloadStatusMap.value + (
                    set.id to if (OfflineStorage.isDownloaded(appContext, set.id)) {
                        DownloadStatus.DOWNLOADED
                    } else {
                        DownloadStatus.NOT_DOWNLOADED
                    }
                    )
        } else {
            _downloadStatusMap.value = _downloadStatusMap.value + (set.id to DownloadStatus.ERROR)
        }
    } finally {
        // When the scope has no Job, markFinished is skipped.
        scope.coroutineContext[Job]?.let { autoDownloadCoordinator.markFinished(set.id, it) }
    }
}
