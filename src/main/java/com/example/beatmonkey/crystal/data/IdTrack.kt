/*
 * Gson model of one track entry, mapping snake_case JSON keys onto camelCase properties.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class IdTrack(
    @SerializedName("track_index") val trackIndex: Int = 0,
    @SerializedName("track_number") val trackNumber: Int = 0,
    val artist: String = "",
    val title: String = "",
    @SerializedName("cue_seconds") val cueSeconds: Int? = null,
    val timestamp: String = "",
    val position: Int = 0
)
