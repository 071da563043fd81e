/*
 * Runs a media library service that caches album lists fetched from the server, turns albums,
 * songs and livesets into playable media items, starts tracklist loads for the active item and
 * schedules saving the play queue. Cache fetches run one after another in a coroutine on the main
 * dispatcher. Tracklist loads pair a rising counter with cancellation of the previous job, so each
 * new request replaces the one before it. Queue saves only go ahead while the player's current
 * item still matches the given media id, and they read the album and song ids stored in that
 * item's extras.
 */
package com.example.beatmonkey.crystal

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.data.Album
import com.example.beatmonkey.crystal.data.LivesetItem
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.Song
import com.example.beatmonkey.crystal.visualizer.ProjectMAudioProcessor
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PlaybackService : MediaLibraryService() {
    private lateinit var activePlayer: Player

    /**
     * Volatile so a write on one thread is seen by reads on others; the queue save uses it as the
     * albumId fallback when the item's extras have none.
     */
    @Volatile private var currentAlbumId: String? = null
    private var tracklistFetchJob: Job? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Null means never loaded; an empty list means a fetch succeeded but returned nothing or null.
     */
    @Volatile private var cachedRecentAlbums: List<Album>? = null
    @Volatile private var cachedAllAlbums: List<Album>? = null

    /**
     * AtomicLong makes each increment atomic, so concurrent callers never get the same number.
     */
    private val tracklistLoadSeq = AtomicLong()

    /**
     * Both fetches share one coroutine, so the all-albums fetch starts only after the recent fetch
     * finishes. Each fetch catches its own exceptions, so a failure in the first never stops the
     * second.
     */
    private fun refreshCaches() {
        serviceScope.launch {
            fetchRecentAlbumsSuspend()
            fetchAllAlbumsSuspend()
        }
    }

    private suspend fun fetchRecentAlbumsSuspend() {
        try {
            val repository = LivesetRepository(NavidromeClient.apiService)
            val result = repository.getRecentlyAddedSets()
            
            // A failed Result leaves the previous cache in place, while a successful null result
            // is stored as an empty list.
            if (result.isSuccess) {
                cachedRecentAlbums = result.getOrNull() ?: emptyList()
            }
        } catch (e: Exception) {
            // Keep existing cache on error
        }
    }

    private suspend fun fetchAllAlbumsSuspend() {
        try {
            val repository = LivesetRepository(NavidromeClient.apiService)
            val result = repository.getLivesetAlbums()
            
            if (result.isSuccess) {
                cachedAllAlbums = result.getOrNull() ?: emptyList()
            }
        } catch (e: Exception) {
            // Keep existing cache on error
        }
    }
    
    // Cancels any running tracklist load; the sequence number identifies the latest request.
    private fun loadTracklistForActiveItem(
        mediaId: String,
        albumId: String?,
        songId: String,
        albumSongCount: Int?,
        base: BaseSetMetadata
    ) {
        // The number is taken before the old job is cancelled, so a second call gets 2 while the
        // job that carries 1 is cancelled.
        val seq = tracklistLoadSeq.incrementAndGet()
        tracklistFetchJob?.cancel()
        tracklistFetchJob = serviceScope.launch {
            loadTracklist(seq, this@PlaybackService, mediaId, songId, albumId, albumSongCount, base)
        }
    }

    private fun buildAlbumBrowseItem(album: Album): MediaItem {
        // The title falls back to the album name when it is null. The albumId extra repeats the id
        // so the queue save can read it back later.
        return MediaItem.Builder().setMediaId(album.id)
            .setMediaMetadata(
                MediaMetadata.Builder().setIsBrowsable(false).setIsPlayable(true).setTitle(album.title ?: album.name)
                    .setArtist(if (album.artist.isNullOrBlank()) "Onbekende Artiest" else album.artist)
                    .setAlbumTitle(album.name)
                    .setArtworkUri(Uri.parse(NavidromeClient.getCoverArtUrl(album.coverArt ?: album.id, size = 300)))
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).setExtras(Bundle().apply { putString("albumId", album.id) })
                    .build()
            ).build()
    }

    private fun buildSongBrowseItem(song: Song): MediaItem {
        return MediaItem.Builder().setMediaId(song.id)
            .setMediaMetadata(
                MediaMetadata.Builder().setIsBrowsable(false).setIsPlayable(true).setTitle(song.title)
                    .setArtist(if (song.artist.isNullOrBlank()) "Onbekende Artiest" else song.artist)
                    .setAlbumTitle(song.album ?: "")
                    .setArtworkUri(Uri.parse(NavidromeClient.getCoverArtUrl(song.coverArt ?: song.albumId ?: song.id, size = 300)))
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(Bundle().apply {
                        // Left out when the song has no album, so the queue save falls back to
                        // currentAlbumId and then to the media id.
                        song.albumId?.let { putString("albumId", it) }
                        putString("songId", song.id)
                    })
                    .build()
            ).build()
    }

    private fun buildLivesetBrowseItem(item: LivesetItem): MediaItem {
        // A remote coverUrl is used as is. Empty or "file:" URLs are replaced by server cover art
        // keyed by the item id.
        val artUrl = when {
            item.coverUrl.isNotEmpty() && !item.coverUrl.startsWith("file:") -> Uri.parse(item.coverUrl)
            else -> Uri.parse(NavidromeClient.getCoverArtUrl(item.id, 300))
        }
        return MediaItem.Builder().setMediaId(item.id)
            .setMediaMetadata(MediaMetadata.Builder().setIsBrowsable(false).setIsPlayable(true)
                    .setTitle(item.title.ifBlank { item.djName })
                    .setArtist(item.djName.ifBlank { "Onbekende Artiest" })
                    .setAlbumTitle(item.festivalName)
                    .setArtworkUri(artUrl)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(Bundle().apply {
                        // Both extras hold the item id, so a saved snapshot records the liveset as
                        // both song and album.
                        putString("albumId", item.id)
                        putString("songId", item.id)
                    })
                    .build()
            ).build()
    }

    // Only streamed items that are still current and played for at least 10 seconds are saved.
    private fun savePlayQueueToServer(mediaId: String?, currentPositionMs: Long) {
        // For example, a position of 9,999 ms returns here, while 10,000 ms continues.
        if (mediaId.isNullOrBlank() || mediaId.startsWith("file:") || currentPositionMs < 10000) return
        val item = activePlayer.currentMediaItem ?: return
        // If the player has moved to another item since this call, the position would belong to
        // the wrong item, so nothing is saved.
        if (item.mediaId != mediaId) return
        PlaybackQueueSave.schedule(
            snapshot = {
                PlaybackQueueSave.Snapshot(
                    currentSongId = item.mediaMetadata.extras?.getString("songId") ?: mediaId,
                    albumId = item.mediaMetadata.extras?.getString("albumId") ?: currentAlbumId ?: mediaId,
                    positionMs = currentPositionMs,
                )
            },
            onSave = { save -> serviceScope.launch { persistPlayQueue(save) } },
            playQueueFallbackAction = playQueueFallbackAction,
        )
    }

    // Maps Media3 repeat modes to Cast repeat modes (single = 2, all = 1, off = 0).
    private fun mapRepeatModeToCast(mode: Int): Int = when (mode) {
        // Any other value, including modes this code does not know, maps to 0.
        Player.REPEAT_MODE_ONE -> 2
        Player.REPEAT_MODE_ALL -> 1
        else -> 0
    }

    companion object {
        /**
         * Kept in the companion object, so the process holds one value shared by every instance;
         * only this class can assign it.
         */
        var audioProcessor: ProjectMAudioProcessor? = null
            private set
    }
}
