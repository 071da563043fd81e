/*
 * Holds a stored pin: a timestamp in seconds within a track, optionally labelled.
 */
package com.example.beatmonkey.crystal.data

data class PinItem(
    val id: Int = 0,
    val user_id: String? = null,
    val track_id: String = "",
    val timestamp_seconds: Double = 0.0,
    val label: String? = null,
    val created_at: String? = null
)
