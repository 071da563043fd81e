/*
 * Pairs an artist's id and name with a nullable list of Album entries.
 */
package com.example.beatmonkey.crystal.data

data class ArtistDetails(
    val id: String,
    val name: String,
    val album: List<Album>?
)
