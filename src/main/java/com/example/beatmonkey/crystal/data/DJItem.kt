/*
 * Holds a DJ list entry with genre, set count and cover; livesets default to empty.
 */
package com.example.beatmonkey.crystal.data

data class DJItem(
    val id: String,
    val name: String,
    val mainGenre: String,
    val setCount: Int,
    val coverUrl: String,
    val livesets: List<LivesetItem> = emptyList()
)
