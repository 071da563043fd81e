/*
 * Copies each field of a playback start event one-to-one into the request DTO, with no
 * transformation or validation.
 */
package com.example.beatmonkey.crystal.data

fun PlaybackStartEvent.toRequestDto() =
    PlaybackStartRequestDto(
        eventId = eventId,
        sessionId = sessionId,
        trackId = trackId,
        setId = setId,
        mediaId = mediaId,
        momentKey = momentKey,
        startSeconds = startSeconds,
        source = source,
    )
