/*
 * Groups a nullable list of Artist entries under one name.
 */
package com.example.beatmonkey.crystal.data

data class ArtistIndex(
    val name: String,
    val artist: List<Artist>?
)
