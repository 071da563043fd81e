/*
 * Describes one playable track: stream URL, MIME type defaulting to audio/mpeg, and optional
 * artist, album, artwork and duration.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosMediaItem(
    val mediaId: String,
    val songId: String,
    val albumId: String,
    val streamUrl: String,
    val mimeType: String = "audio/mpeg",
    val title: String,
    val artist: String? = null,
    val albumTitle: String? = null,
    val artworkUri: String? = null,
    val durationMs: Long? = null,
) {
    /**
     * Copies the ids and descriptive fields, leaving out streamUrl, mimeType and artworkUri.
     */
    fun toPublicIdentity(): SonosPublicMediaIdentity = SonosPublicMediaIdentity(
        mediaId = mediaId,
        songId = songId,
        albumId = albumId,
        title = title,
        artist = artist,
        albumTitle = albumTitle,
        durationMs = durationMs,
    )

    /**
     * Prints only ids and title; streamUrl and other fields stay out.
     */
    override fun toString(): String = "SonosMediaItem(mediaId=$mediaId, songId=$songId, albumId=$albumId, title=$title)"
}
