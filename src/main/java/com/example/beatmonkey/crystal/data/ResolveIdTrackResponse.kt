package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

/**
 * Response of an ID track resolution.
 */
data class ResolveIdTrackResponse(
    val success: Boolean = false,
    @SerializedName("album_id") val albumId: String = "",
    @SerializedName("track_index") val trackIndex: Int = 0,
    @SerializedName("resolved_artist") val resolvedArtist: String = "",
    @SerializedName("resolved_title") val resolvedTitle: String = "",
    @SerializedName("original_artist") val originalArtist: String = "",
    @SerializedName("original_title") val originalTitle: String = "",
    val error: String? = null,
)
