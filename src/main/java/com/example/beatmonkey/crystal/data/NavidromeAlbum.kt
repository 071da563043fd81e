/*
 * Holds one album's fields under the JSON keys named in each SerializedName annotation, with only
 * id and name required.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class NavidromeAlbum(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("artist") val artist: String? = null,
    @SerializedName("coverArtPath") val coverArtPath: String? = null,
    @SerializedName("year") val year: Int? = null,
    @SerializedName("createdAt") val createdAt: String = ""
)
