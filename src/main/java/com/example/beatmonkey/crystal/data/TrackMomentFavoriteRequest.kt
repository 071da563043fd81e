/*
 * Holds the request fields for favoriting a track moment: set_id and media_id must be given, and
 * every other field defaults to null or an empty string.
 */
package com.example.beatmonkey.crystal.data

data class TrackMomentFavoriteRequest(
    val moment_key: String? = null,
    val set_id: String,
    val media_id: String,
    val start_seconds: Int? = null,
    val artist: String = "",
    val title: String = "",
    val remix: String? = null,
    val raw_title: String? = null,
    val display_time: String? = null,
    val set_title: String? = null,
    val dj_name: String? = null,
)
