/*
 * Turns raw report input into a map keyed by snake_case field names; the object holds no state, so
 * each body call stands alone.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

/**
 * Report a wrong/missing tracklist: what's wrong, an optional album id,
 * the current song, and the listener's note.
 */
object TracklistReport {
    /**
     * Matched case-sensitively in body, so "Wrong" or "WRONG" is sent as missing.
     */
    const val KIND_WRONG = "wrong"
    /**
     * Also the fallback for any unrecognised kind, such as "broken".
     */
    const val KIND_MISSING = "missing"

    /**
     * The body for a tracklist report. Any kind other than "wrong" maps to
     * "missing", the note is trimmed and cut to 500 characters, a blank album id
     * becomes null and a negative position is clamped to 0.
     */
    fun body(
        kind: String,
        note: String,
        albumId: String?,
        songId: String,
        artist: String,
        album: String,
        positionSeconds: Long,
    ): Map<String, Any?> = mapOf(
        "kind" to if (kind == KIND_WRONG) KIND_WRONG else KIND_MISSING,
        "note" to note.trim().take(500),
        "album_id" to albumId?.takeIf { it.isNotBlank() },
        "song_id" to songId,
        "artist" to artist,
        "album" to album,
        "position_seconds" to positionSeconds.coerceAtLeast(0),
    )
}
