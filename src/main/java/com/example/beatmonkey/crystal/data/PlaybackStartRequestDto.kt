/*
 * Snake_case request body for a playback start; unset optional fields become null, source defaults
 * to tracklist.
 */
package com.example.beatmonkey.crystal.data

data class PlaybackStartRequestDto(
    val event_id: String,
    val session_id: String,
    val track_id: String,
    val set_id: String? = null,
    val media_id: String? = null,
    val moment_key: String? = null,
    val start_seconds: Int? = null,
    val source: String = "tracklist",
)
