/*
 * Describes an artist by id and name, with a nullable album count and cover reference.
 */
package com.example.beatmonkey.crystal.data

data class Artist(
    val id: String,
    val name: String,
    val albumCount: Int?,
    val coverArt: String?
)
