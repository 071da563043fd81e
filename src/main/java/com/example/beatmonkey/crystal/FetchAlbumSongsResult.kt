/*
 * Returns the repository's getAlbumSongs result for an album id, adding nothing.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.data.LivesetRepository

internal suspend fun fetchAlbumSongsResult(
    repository: LivesetRepository,
    albumId: String
) = repository.getAlbumSongs(albumId)
