/*
 * Sends a manually entered tracklist URL to the discovery API, then loads the tracklist it points
 * to. Before and after the network call, the submit sequence number and target owner are checked.
 * A result that arrives after a newer submit, or after the target stopped being active, is dropped
 * silently, and so is its error.
 */
package com.example.beatmonkey.crystal.ui

import android.util.Log
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.RetrofitClient
import java.util.concurrent.CancellationException

internal suspend fun submitManualTracklistUrlRequest(
    targetSet: LivesetItem?,
    manualUrl: String,
    model: LivesetViewModel,
    submitSeq: Long,
    targetOwnerId: String
) {
    // Checking here avoids a network call for a submit that is already stale.
    if (!model.isCurrentSubmit(submitSeq, targetOwnerId)) return

    try {
        // Uses festivalName, or title when festivalName is blank; a null set sends empty strings.
        val setName = targetSet?.festivalName?.ifBlank { targetSet.title } ?: ""
        val djName = targetSet?.djName ?: ""
        val normalizedUrl = normalizeManualTracklistUrl(manualUrl)
        val response = RetrofitClient.discoveryApiService.submitManualTracklist(setName, djName, normalizedUrl)
        if (!model.isCurrentSubmit(submitSeq, targetOwnerId)) return

        // Prefer the URL returned by the server, fall back to the submitted one
        val freshUrl = try {
            val body = response.body()
            // A missing body, a missing field or an unreadable value falls back to the normalized
            // URL.
            body?.get("tracklistUrl")?.asString ?: normalizedUrl
        } catch (_: Exception) { normalizedUrl }

        model.tracklistFetchJob = null
        model.fetchTracklist(freshUrl, targetSet)

    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (model.isCurrentSubmit(submitSeq, targetOwnerId)) {
            Log.e("LivesetViewModel", "submitManualTracklistUrl failed: ${e.message}", e)
            model._tracklistError.value = e.message ?: "Fout bij toevoegen tracklist"
            model._isTracklistLoading.value = false
        }
    }
}

/**
 * Both must hold: submitSeq equals the latest request sequence, and the owner is still the active
 * target.
 */
private fun LivesetViewModel.isCurrentSubmit(submitSeq: Long, targetOwnerId: String): Boolean =
    submitSeq == tracklistRequestSeq.get() && isTracklistTargetStillActive(targetOwnerId)

/**
 * Examples: "abc" becomes "/tracklist/abc", "/abc" becomes "/tracklist/abc", and a full URL
 * missing the slash before "tracklist" has that slash restored.
 */
private fun normalizeManualTracklistUrl(manualUrl: String): String = when {
    manualUrl.contains("1001.tl") -> manualUrl
    manualUrl.startsWith("http") -> manualUrl.replace("1001tracklists.comtracklist", "1001tracklists.com/tracklist")
    manualUrl.startsWith("/tracklist/") -> manualUrl
    manualUrl.startsWith("/") -> "/tracklist$manualUrl"
    else -> "/tracklist/$manualUrl"
}
