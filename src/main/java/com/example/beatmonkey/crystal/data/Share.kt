/*
 * One share: its id, an optional link and an optional list of shared songs.
 */
package com.example.beatmonkey.crystal.data

data class Share(
    val id: String,
    val url: String?,
    val entry: List<Song>?
)
