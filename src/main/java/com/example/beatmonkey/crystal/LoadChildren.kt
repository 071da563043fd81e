/*
 * Answers a media-library browse request by turning a parent ID into a list of child items and
 * completing the given future with that list. The root ID yields four browsable folders, and each
 * folder's media ID is one of the cases handled here, so opening a folder calls back into this
 * function. Two folders read the service's cached album lists, and two read offline storage. Any
 * other ID is treated as an album and fetched from the server. Every path, failure included, sets
 * the future, and failures give an empty list rather than an error result.
 */
package com.example.beatmonkey.crystal

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.google.common.collect.ImmutableList

suspend fun PlaybackService.loadChildren(
    parentId: String,
    future: com.google.common.util.concurrent.SettableFuture<LibraryResult<ImmutableList<MediaItem>>>,
    params: MediaLibraryService.LibraryParams?
) {
    try {
        when (parentId) {
            "recent_sets" -> {
                // A non-empty cache is served as it is and is never refreshed here; only an empty
                // cache triggers the fetch before the list is read.
                if (cachedRecentAlbums.isEmpty()) fetchRecentAlbumsSuspend()
                val items = cachedRecentAlbums.map { buildAlbumBrowseItem(it) }
                future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
            }
            "favorites" -> {
                val tracks = OfflineStorage.getFavoriteTracks(this@loadChildren)
                // Favorite tracks take precedence: favorite songs are shown only when there are no
                // favorite tracks, so the two kinds are never mixed in one list.
                val items = if (tracks.isNotEmpty()) {
                    tracks.map { buildLivesetBrowseItem(it) }
                } else {
                    OfflineStorage.getFavoriteSongs(this@loadChildren).map { buildSongBrowseItem(it) }
                }
                future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
            }
            "downloads" -> {
                val tracks = OfflineStorage.getDownloadedTracks(this@loadChildren)
                // Each downloaded track is converted with toLivesetItem so it goes through the
                // same builder as favorite tracks.
                val items = tracks.map { buildLivesetBrowseItem(it.toLivesetItem()) }
                future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
            }
            "all_sets" -> {
                // Same rule as the recent folder: the fetch runs only while cachedAllAlbums is
                // empty.
                if (cachedAllAlbums.isEmpty()) fetchAllAlbumsSuspend()
                val items = cachedAllAlbums.map { buildAlbumBrowseItem(it) }
                future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
            }
            // Beide schrijfwijzen van de root-ID geven hetzelfde hoofdmenu terug.
            "ROOT", "root" -> {
                // The order of this list is the order the folders are returned in. All four are
                // browsable and not playable, so selecting one browses into it instead of starting
                // playback.
                val items = listOf(
                    MediaItem.Builder()
                        .setMediaId("recent_sets")
                        .setMediaMetadata(MediaMetadata.Builder()
                            .setIsBrowsable(true).setIsPlayable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS)
                            .setTitle("Recente Livesets").build()).build(),
                    MediaItem.Builder()
                        .setMediaId("favorites")
                        .setMediaMetadata(MediaMetadata.Builder()
                            .setIsBrowsable(true).setIsPlayable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS)
                            .setTitle("⭐ Favorieten").build()).build(),
                    MediaItem.Builder()
                        .setMediaId("downloads")
                        .setMediaMetadata(MediaMetadata.Builder()
                            .setIsBrowsable(true).setIsPlayable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS)
                            .setTitle("💾 Gedownload").build()).build(),
                    MediaItem.Builder()
                        .setMediaId("all_sets")
                        .setMediaMetadata(MediaMetadata.Builder()
                            .setIsBrowsable(true).setIsPlayable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS)
                            .setTitle("📻 Alle Livesets").build()).build()
                )
                future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
            }
            else -> {
                val repo = LivesetRepository(NavidromeClient.apiService)
                // getOrElse turns a failed request into an empty list, so an unknown ID, a server
                // error and an album without songs all reach the empty branch below.
                val songs = repo.getAlbumSongs(parentId).getOrElse { emptyList() }
                if (songs.isNotEmpty()) {
                    future.set(LibraryResult.ofItemList(ImmutableList.copyOf(songs.map { buildSongBrowseItem(it) }), params))
                } else {
                    future.set(LibraryResult.ofItemList(ImmutableList.of(), params))
                }
            }
        }
    } catch (e: Exception) {
        // Any exception, including one thrown while reading storage or building items, still
        // completes the future with an empty list, so the caller is never left waiting.
        future.set(LibraryResult.ofItemList(ImmutableList.of(), params))
    }
}
