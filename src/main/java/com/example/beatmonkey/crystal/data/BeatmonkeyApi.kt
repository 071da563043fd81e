/*
 * Copies each field of a playback start event one-to-one into the request DTO, with no
 * transformation or validation.
 */
package com.example.beatmonkey.crystal.data

fun PlaybackStartEvent.toRequestDto() =
    PlaybackStartRequestDto(
        event_id = eventId,
        session_id = sessionId,
        track_id = trackId,
        set_id = setId,
        media_id = mediaId,
        moment_key = momentKey,
        start_seconds = startSeconds,
        source = source,
    )
