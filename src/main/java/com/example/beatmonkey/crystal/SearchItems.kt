/*
 * Runs a server search for the query and returns the matching albums and songs as one flat list.
 */
package com.example.beatmonkey.crystal

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.google.common.collect.ImmutableList

suspend fun PlaybackService.searchItems(
    query: String,
    future: com.google.common.util.concurrent.SettableFuture<LibraryResult<ImmutableList<MediaItem>>>,
    params: MediaLibraryService.LibraryParams?
) {
    try {
        val repo = LivesetRepository(NavidromeClient.apiService)
        // getOrNull turns a failed search into null, and the safe calls below then leave the list
        // empty, so a failed search looks the same as one without matches.
        val results = repo.search(query).getOrNull()
        val items = mutableListOf<MediaItem>()
        // Albums are added before songs, so they always lead the list; a null section is skipped.
        results?.album?.forEach { items.add(buildAlbumBrowseItem(it)) }
        results?.song?.forEach { items.add(buildSongBrowseItem(it)) }
        future.set(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
    } catch (e: Exception) {
        future.set(LibraryResult.ofItemList(ImmutableList.of(), params))
    }
}
