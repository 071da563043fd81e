/*
 * Returns whatever the repository's getSong yields for the given song id.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.data.LivesetRepository

internal suspend fun fetchSongResult(
    repository: LivesetRepository,
    songId: String
) = repository.getSong(songId)
