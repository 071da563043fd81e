package com.example.beatmonkey.crystal.sonos

/**
 * Position info of a Sonos speaker's current track. The track metadata,
 * the track URI and the time values are kept raw next to the parsed
 * millisecond values.
 */
data class SonosPositionInfo(
    val track: Int,
    val trackDurationRaw: String,
    val trackDurationMs: Long?,
    val trackMetaData: String,             // raw metadata for this track
    val trackUri: String,
    val relTimeRaw: String,
    val relTimeMs: Long?,
    val absTimeRaw: String,
    val relCount: Int,
    val absCount: Int
)
