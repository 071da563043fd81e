/*
 * Sends a user-entered artist and title for one row of a set's tracklist to the discovery service.
 * On success it copies the change into the view model, the on-screen tracklist state and the
 * offline cache. The request runs on the IO dispatcher, and the state writes after it run on the
 * caller's context. isSubmittingManual is cleared on every path.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.ui.LivesetViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class IdentifySetTrackAction(
    private val context: Context,
    private val isCurrentSet: Boolean,
    private val viewModel: LivesetViewModel,
    private val row: SetTrackRowModel,
    private val artist: String,
    private val title: String,
    private val targetId: String,
    private val localTracklist: MutableState<TracklistResponse?>,
    private val resolvedLiveset: LivesetItem,
    private val albumId: String,
    private val activeIdentifyRow: MutableState<SetTrackRowModel?>,
    private val isSubmittingManual: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // Only the network call leaves the caller's context, so the Compose state writes below
            // stay on the calling thread.
            val result = withContext(Dispatchers.IO) {
                RetrofitClient.discoveryApiService.resolveIdTrack(targetId, row.index, artist, title)
            }
            if (result.success) {
                // The view model is patched only for the set it currently holds.
                if (isCurrentSet) {
                    viewModel.updateTracklistTrack(row.index, artist, title, targetId)
                }
                // If no tracklist is loaded this gives null and nothing is cached. With row.index
                // 3, artist A and title B, only the fourth track changes, getting displayTrack "A
                // - B".
                val newTracklist = localTracklist.value?.let { current ->
                    val updatedTracks = current.tracks.mapIndexed { index, track ->
                        if (index == row.index) track.copy(artist = artist, title = title) else track
                    }
                    val updatedTracklist = current.copy(tracks = updatedTracks)
                    // Cache key built from the DJ name and the festival name, or the set title when no festival is given
                    val resolvedArtistTitle = resolvedLiveset.let { it.djName + "::" + it.festivalName.ifBlank { it.title } }
                    // The same tracklist is saved under each key the set may be looked up by. The
                    // album id is skipped when blank or equal to targetId.
                    OfflineStorage.saveTracklistCache(context, targetId, updatedTracklist)
                    if (albumId.isNotBlank() && albumId != targetId) {
                        OfflineStorage.saveTracklistCache(context, albumId, updatedTracklist)
                    }
                    if (resolvedArtistTitle.replace("::", "").isNotBlank()) {
                        OfflineStorage.saveTracklistCache(context, resolvedArtistTitle, updatedTracklist)
                    }
                    updatedTracklist
                }
                localTracklist.value = newTracklist
                Toast.makeText(
                    context,
                    context.getString(R.string.wl_set_id_updated, artist, title),
                    Toast.LENGTH_SHORT
                ).show()
                // Only success clears activeIdentifyRow. Failures leave that row active.
                activeIdentifyRow.value = null
            } else {
                Toast.makeText(
                    context,
                    result.error?.takeIf { it.isNotBlank() } ?: context.getString(R.string.wl_set_id_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops rather than showing a failure toast.
            // The finally block still runs.
            throw e
        } catch (_: Exception) {
            Toast.makeText(
                context,
                context.getString(R.string.wl_set_id_failed),
                Toast.LENGTH_SHORT
            ).show()
        } finally {
            // Runs on success, failure, exception and cancellation, so the submitting flag never
            // stays set.
            isSubmittingManual.value = false
        }
    }
}
