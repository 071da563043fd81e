/*
 * Maps the top-level JSON key subsonic-response onto the reply body.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class SubsonicResponseRoot(
    @SerializedName("subsonic-response")
    val subsonicResponse: SubsonicResponse
)
