/*
 * The part of a queued Sonos item that may be shown and compared: ids and descriptive fields, without
 * the stream URL, MIME type or artwork URL.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosPublicMediaIdentity(
    val mediaId: String,
    val songId: String,
    val albumId: String,
    val title: String,
    val artist: String? = null,
    val albumTitle: String? = null,
    val durationMs: Long? = null,
)
