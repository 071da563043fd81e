/*
 * Gson model of one liveset; youtubeUrl is read from the youtube_url key.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class DJLiveset(
    val title: String,
    val id: String,
    val duration: Int,
    @SerializedName("youtube_url") val youtubeUrl: String? = null
)
