package com.example.beatmonkey.crystal.data

/**
 * Response of a tracklist resolution.
 */
data class ResolveTracklistResponse(
    val found: Boolean = false,
    val tracklistUrl: String? = null,
    val verified: Boolean = false,
)
