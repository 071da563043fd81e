/*
 * Exposes the repository's album song fetch as a callable, returning its Result for the given
 * album id unchanged.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.Song

internal class AlbumSongsLookup(private val repository: LivesetRepository) {
    suspend operator fun invoke(albumId: String): Result<List<Song>> = repository.getAlbumSongs(albumId)
}
