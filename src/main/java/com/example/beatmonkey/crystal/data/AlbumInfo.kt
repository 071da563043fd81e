/*
 * Carries the same album fields as Album, minus year and genre, plus a nullable list of Song
 * entries.
 */
package com.example.beatmonkey.crystal.data

data class AlbumInfo(
    val id: String,
    val name: String,
    val artist: String?,
    val title: String?,
    val coverArt: String?,
    val songCount: Int?,
    val duration: Int?,
    val song: List<Song>?
)
