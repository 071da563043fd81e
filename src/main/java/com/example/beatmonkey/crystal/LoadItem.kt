/*
 * Looks up a single media ID as a song on the server and completes the future with its browse item
 * or an error code.
 */
package com.example.beatmonkey.crystal

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient

suspend fun PlaybackService.loadItem(
    mediaId: String,
    future: com.google.common.util.concurrent.SettableFuture<LibraryResult<MediaItem>>
) {
    try {
        val repo = LivesetRepository(NavidromeClient.apiService)
        val song = repo.getSong(mediaId).getOrNull()
        // A failed lookup and a missing song both give RESULT_ERROR_BAD_VALUE; only a thrown
        // exception gives RESULT_ERROR_UNKNOWN.
        if (song != null) {
            future.set(LibraryResult.ofItem(buildSongBrowseItem(song), null))
        } else {
            future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
        }
    } catch (e: Exception) {
        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
    }
}
