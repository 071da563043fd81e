/*
 * Holds ArtistSummary entries; the list defaults to empty, so it is never null.
 */
package com.example.beatmonkey.crystal.data

data class ArtistsResponse(
    val artists: List<ArtistSummary> = emptyList()
)
