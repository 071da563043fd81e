/*
 * Holds the title, artist and album text, with a per-track flag.
 */
package com.example.beatmonkey.crystal

data class ResolvedMediaSessionMetadata(
    val title: String,
    val artist: String,
    val albumTitle: String,
    val isPerTrack: Boolean,
)
