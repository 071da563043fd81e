/*
 * Search results split into album, song and artist lists, each possibly null.
 */
package com.example.beatmonkey.crystal.data

data class SearchResult3(
    val album: List<Album>?,
    val song: List<Song>?,
    val artist: List<Artist>?
)
