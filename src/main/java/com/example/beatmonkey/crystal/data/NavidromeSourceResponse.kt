package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

/**
 * Source info response holding an optional YouTube URL
 */
data class NavidromeSourceResponse(
    @SerializedName("youtube_url") val youtubeUrl: String? = null
)
