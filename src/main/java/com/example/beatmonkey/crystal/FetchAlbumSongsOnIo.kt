/*
 * Moves the repository's album-songs lookup for the given id onto Dispatchers.IO and returns the
 * resulting list of songs.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchAlbumSongsOnIo(repository: LivesetRepository, id: String): Result<List<Song>> =
    withContext(Dispatchers.IO) { repository.getAlbumSongs(id) }
