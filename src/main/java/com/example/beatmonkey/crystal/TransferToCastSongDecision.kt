/*
 * Looks up a song through fetchSongResult on the IO dispatcher, so the repository call runs off
 * the caller's thread.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.data.LivesetRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun transferToCastSongDecision(
    repository: LivesetRepository,
    songId: String
) = withContext(Dispatchers.IO) {
    fetchSongResult(repository, songId)
}
