/*
 * Gives every field a default (empty strings, zero count), so ArtistSummary() needs no arguments.
 */
package com.example.beatmonkey.crystal.data

data class ArtistSummary(
    val id: String = "",
    val name: String = "",
    val albumCount: Int = 0
)
