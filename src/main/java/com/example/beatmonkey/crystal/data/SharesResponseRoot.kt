/*
 * Top-level JSON of a shares call, read from the "subsonic-response" key.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class SharesResponseRoot(
    @SerializedName("subsonic-response") val subsonicResponse: SharesSubsonicResponse
)
