package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

/**
 * Response describing the source found for a recording.
 */
data class RecordingSourceResponse(
    val found: Boolean = false,
    @SerializedName("youtube_id") val youtubeId: String? = null,
    @SerializedName("youtube_url") val youtubeUrl: String? = null,
    @SerializedName("search_query") val searchQuery: String? = null,
    val artist: String = "",
    val title: String = "",
    val album: String = "",
    val source: String? = null,
    @SerializedName("song_id") val songId: String? = null,
    @SerializedName("duration_seconds") val durationSeconds: Long = 0,
)
