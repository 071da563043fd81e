package com.example.beatmonkey.crystal.data

/**
 * A play queue with its current entry and position.
 */
data class PlayQueue(
    val current: String? = null,
    val position: Long? = null,
    val username: String? = null,
    val changed: String? = null,
    val changedBy: String? = null,
    val entry: List<Song>? = null
)
