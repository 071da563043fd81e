/*
 * Holds one page of snapshots, with total defaulting to the item count and limit to 200.
 */
package com.example.beatmonkey.crystal.data

data class TrackMomentFavoritesPage(
    val items: List<TrackMomentSnapshot>,
    val momentKeys: List<String> = emptyList(),
    val total: Int = items.size,
    val limit: Int = 200,
    val offset: Int = 0,
)
