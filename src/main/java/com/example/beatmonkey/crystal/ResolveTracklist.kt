/*
 * Finds a tracklist for the current set. The offline cache is checked first; otherwise the
 * discovery API resolves a tracklist path from the set title and artist, and that path is fetched.
 * A non-empty result is saved back to the cache under the same ids, artist and title, so a later
 * call for this set is served from the cache. Null means nothing was found or the lookup failed.
 */
package com.example.beatmonkey.crystal

import android.util.Log
import com.example.beatmonkey.crystal.data.OfflineStorage
import com.example.beatmonkey.crystal.data.RetrofitClient
import com.example.beatmonkey.crystal.data.TracklistResponse
import java.util.concurrent.CancellationException

internal suspend fun PlaybackService.resolveTracklist(
    mediaId: String,
    songId: String,
    albumId: String?,
    albumSongCount: Int?,
    base: BaseSetMetadata
): TracklistResponse? {
    val playbackServiceCacheIds =
        resolvePlaybackServiceTracklistCacheIds(
            mediaId = mediaId,
            songId = songId,
            albumId = albumId,
            albumSongCount = albumSongCount
        )
    // The album title is preferred, falling back to the set title when blank; the same value keys
    // both the cache read and the cache write.
    val resolvedSetTitle = base.albumTitle.ifBlank { base.title }
    OfflineStorage.getCachedTracklistForSet(
        context = this,
        primarySetId = playbackServiceCacheIds.first,
        alternateSetId = playbackServiceCacheIds.second,
        artistName = base.artist,
        setTitle = resolvedSetTitle
    )?.let { return it }

    return try {
        val setTitle = resolvedSetTitle
        val artistName = base.artist

        // With neither a title nor an artist there is nothing to search by, so no network call is
        // made.
        if (setTitle.isBlank() && artistName.isBlank()) return null

        val resp = RetrofitClient.discoveryApiService.resolveTracklistUrl(
            setTitle = setTitle,
            artistName = artistName
        )
        val tracklistRequestPath = normalizeTracklistRequestPath(
            if (resp.found) resp.tracklistUrl.orEmpty() else ""
        )
        if (tracklistRequestPath.isBlank()) return null

        val tracklist = RetrofitClient.discoveryApiService.getTracklist(tracklistRequestPath)
        if (tracklist.tracks.isEmpty()) return null

        OfflineStorage.saveTracklistCacheForSet(
            context = this,
            response = tracklist,
            primarySetId = playbackServiceCacheIds.first,
            alternateSetId = playbackServiceCacheIds.second,
            artistName = base.artist,
            setTitle = resolvedSetTitle
        )
        tracklist
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; any other error is only logged
        // and turned into null.
        throw e
    } catch (e: Exception) {
        Log.w("PlaybackService", "Tracklist lookup for MediaSession skipped (${e.javaClass.simpleName})")
        null
    }
}
