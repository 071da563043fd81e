/*
 * Gson-mapped tracklist payload whose snake_case fields are matched by SerializedName, with
 * derived getters filling gaps in the title and count.
 */
package com.example.beatmonkey.crystal.data

import com.google.gson.annotations.SerializedName

data class TracklistResponse(
    val artist: String = "",
    @SerializedName("set_name") val set_name: String? = null,
    val title: String? = null,
    @SerializedName("source_url") val source_url: String? = null,
    val url: String? = null,
    @SerializedName("total_tracks") val total_tracks: Int = 0,
    val tracks: List<TracklistTrackResponse> = emptyList(),
    @SerializedName("scraped_at") val scraped_at: String = ""
) {
    /**
     * Prefers title, then set_name, else the literal "Tracklist".
     */
    val effectiveTitle: String
        get() = title ?: set_name ?: "Tracklist"

    /**
     * A zero or negative reported count falls back to the list size, so total_tracks 0 with 12
     * tracks gives 12.
     */
    val effectiveTotalTracks: Int
        get() = if (total_tracks > 0) total_tracks else tracks.size
}
