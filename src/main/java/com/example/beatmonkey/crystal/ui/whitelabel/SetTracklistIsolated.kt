/*
 * Tracklist loading for a set page that is not the set playing, kept apart from the view model's
 * one current tracklist: the on-device cache first, else the set's tracklist URL (or one the
 * backend resolves from title and DJ), scraped by the backend and cached. Also the manual
 * tracklist URL submit, and the identify-by-offset lookup of an ID track.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import com.example.beatmonkey.crystal.data.IdentifyResponse
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.data.TracklistResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSetTracklistIsolated(context: Context, set: LivesetItem, albumId: String?): TracklistResponse? =
    withContext(Dispatchers.IO) {
        OfflineStorage.getCachedTracklistForSet(context, set.id, albumId, set.djName, set.festivalName.ifBlank { set.title })
            ?: try {
                val api = RetrofitClient.discoveryApiService
                val url = set.tracklistUrl?.takeIf { it.isNotBlank() }
                    ?: api.resolveTracklistUrl(set.festivalName.ifBlank { set.title }, set.djName).takeIf { it.found }?.tracklistUrl
                    ?: return@withContext null
                api.getTracklist(url).takeIf { it.tracks.isNotEmpty() }?.also { response ->
                    OfflineStorage.saveTracklistCacheForSet(context, response, set.id, albumId, set.djName, set.festivalName.ifBlank { set.title })
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
    }

/** Maps [url] to the set on the backend; the URL on success, null when the backend refused it. */
internal suspend fun submitManualTracklistIsolated(set: LivesetItem, url: String): String? = withContext(Dispatchers.IO) {
    try {
        val response = RetrofitClient.discoveryApiService.submitManualTracklist(set.festivalName.ifBlank { set.title }, set.djName, url)
        if (response.isSuccessful) url else null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}

/** Identifies the track playing at an offset of an album through the backend's audio fingerprinting. */
internal object AcoustIdLookup {
    suspend fun identifySegment(albumId: String, offsetSeconds: Long): IdentifyResponse? = try {
        RetrofitClient.discoveryApiService.identifyTrackByAlbum(albumId, offsetSeconds.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt())
            .takeIf { it.success && (it.artist.isNotBlank() || it.title.isNotBlank()) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
