/*
 * Holds track count, duration as raw text and optional milliseconds, and current and next URIs
 * with metadata.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosMediaInfo(
    val nrTracks: Int,
    val mediaDurationRaw: String,
    val mediaDurationMs: Long?,
    val currentUri: String,
    val currentUriMetaData: String,
    val nextUri: String,
    val nextUriMetaData: String,
    val playMedium: String,
)
