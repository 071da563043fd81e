/*
 * Resolves a share token to one song through the repository and, on success, queues a
 * PendingPlayRequest for it at the converted timestamp. It has no fallbacks: a failed lookup, or a
 * result without a song, is only logged and leaves _pendingPlayRequest unchanged.
 */
package com.example.beatmonkey.crystal.ui

import android.util.Log
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.ui.LivesetViewModel.PendingPlayRequest

/**
 * Resolves shareToken via repository and queues a play request at the given timestamp.
 */
class PlayShareAction(
    private val timestampSeconds: Long?,
    private val shareToken: String,
    private val model: LivesetViewModel
) {
    /**
     * Example: timestampSeconds 75 gives startMs 75000, and null leaves the start position null.
     */
    suspend fun invoke() {
        // Convert timestamp seconds to milliseconds for startPosition
        val startMs: Long? = timestampSeconds?.times(1000L)
        
        Log.d("LivesetViewModel", "playShare: Resolving shareToken=$shareToken, startMs=$startMs")
        
        val shareResult = model.repository.resolveShareToken(shareToken)
        if (shareResult.isSuccess) {
            val song = shareResult.getOrNull()
            if (song != null) {
                val coverId = song.coverArt ?: song.albumId ?: song.id
                val coverUrl = NavidromeClient.getCoverArtUrl(coverId, 300)
                val audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
                
                // The defaults match PlayAlbumAction's share-token branch: an empty title becomes
                // Liveset, a missing artist becomes Unknown DJ, and a missing duration becomes
                // 3600.
                val liveset = LivesetItem(
                    id = song.id,
                    title = song.title.ifEmpty { "Liveset" },
                    djName = song.artist ?: "Unknown DJ",
                    festivalName = song.album ?: "",
                    year = song.year?.toString() ?: "",
                    durationSeconds = (song.duration ?: 3600).toLong(),
                    coverUrl = coverUrl,
                    audioUrl = audioUrl
                )
                Log.d("LivesetViewModel", "playShare resolved song: id=${song.id}, title=${song.title}, artist=${song.artist}")
                // No openPlayer value is passed here, so the constructor's default for that
                // parameter applies.
                model._pendingPlayRequest.value = PendingPlayRequest(liveset, startMs)
            } else {
                Log.w("LivesetViewModel", "playShare: Share token found but has no song entry")
            }
        } else {
            Log.e("LivesetViewModel", "playShare: Failed to resolve share token: ${shareResult.exceptionOrNull()?.message}")
        }
    }
}
