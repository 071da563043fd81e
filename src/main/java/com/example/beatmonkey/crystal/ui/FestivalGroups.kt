/*
 * Turns each festival entry into a FestivalGroup in its own coroutine, fetching the logo, choosing
 * cover art and totalling songs, then waits for all of them and orders the groups by song total,
 * highest first.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.Album
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Builds the festival-group summary list from a map of festival name to albums,
 * sorted by total song count, highest first.
 *
 * Runs all [LivesetViewModel.fetchFestivalLogo] calls concurrently via [async].
 */
suspend fun CoroutineScope.loadFestivalGroups(
    groups: Map<String, List<Album>>,
    model: LivesetViewModel
): List<FestivalGroup> {
    val deferred: List<Deferred<FestivalGroup>> = groups.map { (genre, albums) ->
        async {
            val logoUrl = model.fetchFestivalLogo(genre)
            // Prefers the first album with non-empty art and otherwise falls back to the first
            // album's value, which may still be null or empty; an empty list gives null.
            val coverArt = albums.firstOrNull { !it.coverArt.isNullOrEmpty() }?.coverArt
                ?: albums.firstOrNull()?.coverArt
            // A null songCount counts as 1, so counts of 10 and null total 11.
            val totalSongs = albums.sumOf { it.songCount ?: 1 }
            FestivalGroup(genre, albums, coverArt, totalSongs, logoUrl)
        }
    }
    // Ties keep map order because the sort is stable.
    return deferred.awaitAll()
        .sortedByDescending { it.totalSongs }
}
