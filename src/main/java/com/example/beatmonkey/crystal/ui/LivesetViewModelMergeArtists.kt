/*
 * Sends a request to the discovery API to merge the source artists into the target artist, then
 * reports the result through onComplete. On success it calls fetchData and fetchDiscoverDJs before
 * calling back with the server message. A failed response or any exception gives false with the
 * server text or a fixed fallback.
 */
package com.example.beatmonkey.crystal.ui

import android.util.Log
import com.example.beatmonkey.crystal.data.DJSummary
import com.example.beatmonkey.crystal.data.MergeArtistsRequest
import com.example.beatmonkey.crystal.data.RetrofitClient
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun LivesetViewModel.mergeArtists(
        sourceArtists: List<DJSummary>,
        targetArtist: DJSummary,
        onComplete: (Boolean, String?) -> Unit) {
    try {
        // Blank source IDs are dropped but sourceNames keeps every entry, so the two lists can
        // differ in length.
        val request = MergeArtistsRequest(
                sourceIds = sourceArtists.map { it.id }.filter { it.isNotBlank() },
                targetId = targetArtist.id.ifBlank { "" },
                targetName = targetArtist.dj_name,
                sourceNames = sourceArtists.map { it.dj_name }
        )

        val response = RetrofitClient.discoveryApiService.mergeArtists(request)
        if (response.success) {
            fetchData()
            fetchDiscoverDJs()
            onComplete(true, response.message)
        } else {
            onComplete(false, response.message ?: "Samenvoegen mislukt")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("LivesetViewModel", "Error merging artists", e)
        onComplete(false, e.localizedMessage ?: "Fout bij samenvoegen")
    }
}
