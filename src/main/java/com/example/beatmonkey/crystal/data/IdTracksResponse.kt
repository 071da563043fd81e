/*
 * Gson wrapper for a track-list lookup holding a success flag, album id, counts, the IdTrack
 * entries and an optional error.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class IdTracksResponse(
    val success: Boolean = false,
    @SerializedName("album_id") val albumId: String = "",
    @SerializedName("total_tracks") val totalTracks: Int = 0,
    @SerializedName("id_count") val idCount: Int = 0,
    @SerializedName("id_tracks") val idTracks: List<IdTrack> = emptyList(),
    val error: String? = null
)
