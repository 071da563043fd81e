/*
 * One Subsonic song entry (a set is stored as an album whose songs are its recordings); duration
 * is in seconds. Only id and title are always present.
 */
package com.example.beatmonkey.crystal.data

data class Song(
    val id: String,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val albumId: String? = null,
    val coverArt: String? = null,
    val duration: Int? = null,
    val year: Int? = null
)
