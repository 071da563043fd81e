/*
 * Carries one listen report: seconds listened, last playback position in seconds, and whether the
 * track completed.
 */
package com.example.beatmonkey.crystal.data

data class PlayStatRequest(
    val track_id: String,
    val duration_seconds: Long? = null,
    val track_title: String? = null,
    val artist: String? = null,
    val listen_duration_seconds: Double = 0.0,
    val listen_position_seconds: Double = 0.0,
    val completed: Boolean = false
)
