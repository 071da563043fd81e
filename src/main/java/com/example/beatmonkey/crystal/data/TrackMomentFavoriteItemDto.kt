/*
 * Describes one favorite track moment in a set, with track text and timestamps, which a reply may
 * also nest under item.
 */
package com.example.beatmonkey.crystal.data

data class TrackMomentFavoriteItemDto(
    val moment_key: String? = null,
    val set_id: String = "",
    val media_id: String = "",
    val start_seconds: Int? = null,
    val artist: String = "",
    val title: String = "",
    val remix: String? = null,
    val raw_title: String? = null,
    val display_time: String? = null,
    val set_title: String? = null,
    val dj_name: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val status: String? = null,
    val created: Boolean? = null,
    val item: TrackMomentFavoriteItemDto? = null
) {
    /**
     * Gives the nested item if present, else this, so wrapped and flat replies read alike; only
     * one level unwraps.
     */
    fun unwrapItem(): TrackMomentFavoriteItemDto = item ?: this
}
