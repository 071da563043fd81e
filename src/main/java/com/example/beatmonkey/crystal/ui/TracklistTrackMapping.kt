/*
 * Turns a scraped tracklist row into the display row the track item and share text use: the
 * effective position, cue and display time, with the set's DJ standing in for a missing artist.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.TracklistTrackResponse

fun TracklistTrackResponse.toTracklistTrack(djName: String = ""): TracklistTrack = TracklistTrack(
    position = effectivePosition,
    timestamp = effectiveTimestampSeconds,
    displayTime = effectiveTimestampDisplay,
    artist = artist.ifBlank { djName },
    title = title,
    coverUrl = artworkUrl,
    hasValidTimestamp = hasValidTimestamp,
)
