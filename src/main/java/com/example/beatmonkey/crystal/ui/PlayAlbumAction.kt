/*
 * Turns one ID into a single PendingPlayRequest by trying sources in a fixed order and stopping at
 * the first that yields a playable item. It reads the view model's downloaded tracks, favorite
 * tracks and saved playback state, asks the repository for an album, a song and a share token, and
 * builds stream and cover URLs through NavidromeClient. Every branch writes the same start
 * position and openPlayer flag into model._pendingPlayRequest and then returns, so each call sets
 * exactly one request. Failed repository results are never thrown; they fall through to the next
 * source, and the last step builds an item from the ID alone.
 */
package com.example.beatmonkey.crystal.ui

import android.util.Log
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.ui.LivesetViewModel.PendingPlayRequest

/**
 * Löst eine ID als lokalen Download, Album, Song, Favorit, gespeicherten Zustand oder Share-Token auf
 * und setzt daraus eine Abspielanfrage.
 */
class PlayAlbumAction(
    private val startPositionMs: Long?,
    private val timestampSeconds: Long?,
    private val albumId: String,
    private val openPlayer: Boolean,
    private val model: LivesetViewModel
) {
    /**
     * Returns nothing; its only effect is the write to _pendingPlayRequest. Start position
     * example: startPositionMs null with timestampSeconds 90 gives 90000, while startPositionMs
     * 5000 is used as-is whatever timestampSeconds holds.
     */
    suspend fun invoke() {
        // startPositionMs (already milliseconds) wins; otherwise timestampSeconds is converted to milliseconds.
        val startMs: Long? = startPositionMs ?: timestampSeconds?.times(1000L)
        Log.d("LivesetViewModel", "playAlbum: albumId=$albumId, startMs=$startMs, openPlayer=$openPlayer")

        // Prefer an already downloaded local file
        val trackObj = model._downloadedTracks.value.find { it.id == albumId }
        // Only a downloaded entry whose audioUrl is a file: URL ends the search here; a matching
        // entry with any other URL falls through to the server lookups.
        if (trackObj != null && trackObj.audioUrl.startsWith("file:")) {
            model._pendingPlayRequest.value = PendingPlayRequest(trackObj, startMs, openPlayer)
            return
        }

        // 1) Try full album (multi-track album?)
        val albumResult = model.repository.getAlbumFull(albumId)
        // A failed album lookup, or a successful one with no songs, moves on to the single-song
        // lookup instead of stopping.
        if (albumResult.isSuccess) {
            val (album, songs) = albumResult.getOrThrow()
            if (songs.isNotEmpty()) {
                // Find first track for playability
                val first = songs[0]
                // Cover ID preference: the first song's cover art, then the album's, then the
                // song's album ID, then the song's own ID.
                val coverId = first.coverArt ?: album.coverArt ?: first.albumId ?: first.id
                val coverUrl = NavidromeClient.getCoverArtUrl(coverId, 300)
                val audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to first.id))
                // Only the first song is queued; an empty title is replaced by the album name, and
                // artist and duration fall back to album values and then to fixed defaults.
                val liveset = LivesetItem(
                    id = first.id,
                    title = first.title.ifEmpty { album.name },
                    djName = first.artist ?: album.artist ?: "Unknown DJ",
                    festivalName = album.name,
                    year = album.year?.toString() ?: "",
                    durationSeconds = (first.duration ?: album.duration ?: 3600).toLong(),
                    coverUrl = coverUrl,
                    audioUrl = audioUrl
                )
                model._pendingPlayRequest.value = PendingPlayRequest(liveset, startMs, openPlayer)
                return
            }
        }

        // 2) Try single song fallback
        val songResult = model.repository.getSong(albumId)
        if (songResult.isSuccess) {
            val song = songResult.getOrThrow()
            val coverId = song.coverArt ?: song.albumId ?: song.id
            val coverUrl = NavidromeClient.getCoverArtUrl(coverId, 300)
            val audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
            val liveset = LivesetItem(
                id = song.id,
                title = song.title,
                djName = song.artist ?: "Unknown DJ",
                festivalName = song.album ?: "",
                year = song.year?.toString() ?: "",
                durationSeconds = (song.duration ?: 3600).toLong(),
                coverUrl = coverUrl,
                audioUrl = audioUrl
            )
            model._pendingPlayRequest.value = PendingPlayRequest(liveset, startMs, openPlayer)
            return
        }

        // 2b) Fallback to favorite track
        val favTrack = model._favoriteTracks.value.find { it.id == albumId }
        if (favTrack != null) {
            model._pendingPlayRequest.value = PendingPlayRequest(favTrack, startMs, openPlayer)
            return
        }

        // 2c) Fallback to currently saved playback state album
        val state = model._savedPlaybackState.value
        // The saved state is used only when its albumId equals the requested ID and the converted
        // item has a non-empty audioUrl.
        val savedLiveset = if (state.albumId == albumId) state.toLivesetItem() else null
        if (savedLiveset != null && savedLiveset.audioUrl.isNotEmpty()) {
            // A file: URL is kept unchanged; any other saved URL is replaced by a newly built
            // stream URL for the item's id.
            val playable = savedLiveset.copy(
                audioUrl = if (!savedLiveset.audioUrl.startsWith("file:")) NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to savedLiveset.id)) else savedLiveset.audioUrl
            )
            model._pendingPlayRequest.value = PendingPlayRequest(playable, startMs, openPlayer)
            return
        }

        // 2d) Try resolving as share token
        val shareResult = model.repository.resolveShareToken(albumId)
        // A successful result that carries null is handled like a failure and falls through to the
        // synthesized item.
        if (shareResult.isSuccess) {
            val song = shareResult.getOrNull()
            if (song != null) {
                val coverId = song.coverArt ?: song.albumId ?: song.id
                val coverUrl = NavidromeClient.getCoverArtUrl(coverId, 300)
                val audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to song.id))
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
                model._pendingPlayRequest.value = PendingPlayRequest(liveset, startMs, openPlayer)
                return
            }
        }

        // 3) Fall back to a minimal LivesetItem synthesised from id
        val coverUrl = NavidromeClient.getCoverArtUrl(albumId, 300)
        val audioUrl = NavidromeClient.getAuthenticatedUrl("stream", mapOf("id" to albumId))
        val fallback = LivesetItem(
            id = albumId,
            title = "Liveset",
            djName = "Beatmonkey",
            festivalName = "",
            year = "",
            durationSeconds = 3600,
            coverUrl = coverUrl,
            audioUrl = audioUrl
        )
        model._pendingPlayRequest.value = PendingPlayRequest(fallback, startMs, openPlayer)
    }
}
