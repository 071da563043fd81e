/*
 * Holds one shared link and, optionally, its parsed video or playlist identifiers.
 */
package com.example.beatmonkey.crystal.util

data class YouTubeVideo(
    val url: String,
    val videoId: String? = null,
    val isPlaylist: Boolean = false,
    val playlistId: String? = null,
    val mediaType: SharedMediaType = SharedMediaType.YOUTUBE
)
