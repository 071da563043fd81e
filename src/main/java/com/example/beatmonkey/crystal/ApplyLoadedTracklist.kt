/*
 * Loads a tracklist on the IO dispatcher and installs it on the service only while the request is
 * still current. Per-track metadata is then refreshed only when playback is not on a remote
 * target.
 */
package com.example.beatmonkey.crystal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlaybackService.applyLoadedTracklist(
    requestSeq: Long,
    mediaId: String,
    songId: String,
    albumId: String?,
    albumSongCount: Int?,
    base: BaseSetMetadata
) {
    val loaded = withContext(Dispatchers.IO) {
        resolveTracklist(
            mediaId = mediaId,
            songId = songId,
            albumId = albumId,
            albumSongCount = albumSongCount,
            base = base
        )
    } ?: return

    // Ignore stale results if a newer load started or the active item has changed.
    if (requestSeq != tracklistLoadSeq.get()) return
    if (activeMediaId != mediaId) return
    // A blank songId skips this check, so only the media id must still match.
    if (songId.isNotBlank() && activeSongId != songId) return

    activeTracklistMediaId = mediaId
    activeTracklistSongId = songId.takeIf { it.isNotBlank() }
    activeTracklist = loaded
    lastAppliedMetadataKey = null
    if (!isRemoteTargetActive()) {
        syncPerTrackMediaMetadata()
    }
}
