/*
 * Holds a set's title, artist and album title as one immutable value, compared by content.
 */
package com.example.beatmonkey.crystal

data class BaseSetMetadata(
    val title: String,
    val artist: String,
    val albumTitle: String
)
