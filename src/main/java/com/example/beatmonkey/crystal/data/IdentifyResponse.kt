/*
 * Gson result of a song identification with text fields that default to empty strings, plus a
 * nullable error message.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class IdentifyResponse(
    val success: Boolean = false,
    val artist: String = "",
    val title: String = "",
    val album: String = "",
    @SerializedName("spotify_url") val spotifyUrl: String = "",
    @SerializedName("song_link") val songLink: String = "",
    val error: String? = null
)
