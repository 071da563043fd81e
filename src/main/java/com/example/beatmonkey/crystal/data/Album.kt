/*
 * Holds one album's id and name, plus nullable artist, cover, counts, year and genre; only year
 * and genre have null defaults.
 */
package com.example.beatmonkey.crystal.data

data class Album(
    val id: String,
    val name: String,
    val artist: String?,
    val title: String?,
    val coverArt: String?,
    val songCount: Int?,
    val duration: Int?,
    val year: Int? = null,
    val genre: String? = null
)
