/*
 * The songs and albums a user has starred on the Subsonic server (getStarred's "starred" element).
 */
package com.example.beatmonkey.crystal.data

data class StarredItems(
    val song: List<Song>? = null,
    val album: List<Album>? = null
)
