/*
 * Moves the repository's song lookup for the given id onto Dispatchers.IO and returns the Result
 * it produces.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchSongOnIo(repository: LivesetRepository, id: String): Result<Song> =
    withContext(Dispatchers.IO) { repository.getSong(id) }
