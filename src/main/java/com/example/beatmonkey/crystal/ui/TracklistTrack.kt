/*
 * Immutable row of track data in which coverUrl defaults to null and hasValidTimestamp defaults to
 * false unless supplied.
 */
package com.example.beatmonkey.crystal.ui

data class TracklistTrack(
    val position: Int,
    val timestamp: Long,
    val displayTime: String,
    val artist: String,
    val title: String,
    val coverUrl: String? = null,
    val hasValidTimestamp: Boolean = false,
    val spotifyUrl: String? = null,
    val youtubeUrl: String? = null,
    /** A Spotify link found for an unreleased (ID) track, shown as a second Spotify button. */
    val blindspot: String? = null
)
