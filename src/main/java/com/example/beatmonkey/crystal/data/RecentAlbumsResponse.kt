/*
 * Holds the album list from a recent-albums reply, mapped from the JSON field albums.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class RecentAlbumsResponse(
    @SerializedName("albums")
    val albums: List<NavidromeAlbum> = emptyList()
)
