package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.Album

/** A group of albums that belong to the same festival/series */
data class FestivalGroup(
    val name: String,
    val albums: List<Album>,
    val coverArt: String? = null,
    val totalSongs: Int = albums.sumOf { it.songCount ?: 1 },
    /** URL to the festival's logo image */
    val logoUrl: String? = null,
    /** Areas (stages) within this festival */
    val areas: List<FestivalArea>? = null,
)
