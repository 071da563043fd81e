/*
 * Fetches one song by id and returns the repository's Result unchanged, so the caller handles any
 * failure.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.data.LivesetRepository
import com.example.beatmonkey.crystal.data.Song

private suspend fun resolveSongResult(
    repository: LivesetRepository,
    songId: String
): Result<Song> {
    return repository.getSong(songId)
}
