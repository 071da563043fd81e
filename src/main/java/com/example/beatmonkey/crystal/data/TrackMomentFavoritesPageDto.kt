/*
 * Holds a favorites page as raw items, and every field has a default: empty lists, total 0, limit
 * 200, offset 0.
 */
package com.example.beatmonkey.crystal.data

data class TrackMomentFavoritesPageDto(
    val items: List<TrackMomentFavoriteItemDto> = emptyList(),
    val moment_keys: List<String> = emptyList(),
    val total: Int = 0,
    val limit: Int = 200,
    val offset: Int = 0,
)
