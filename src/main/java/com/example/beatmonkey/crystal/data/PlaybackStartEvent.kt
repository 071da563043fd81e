/*
 * Records one playback start; event, session, track and source are required, other fields
 * nullable.
 */
package com.example.beatmonkey.crystal.data

data class PlaybackStartEvent(
    val eventId: String,
    val sessionId: String,
    val trackId: String,
    val setId: String?,
    val mediaId: String?,
    val momentKey: String?,
    val startSeconds: Int?,
    val source: String,
)
