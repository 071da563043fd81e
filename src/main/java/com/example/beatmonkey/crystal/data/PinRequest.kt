package com.example.beatmonkey.crystal.data

/** A pin at a timestamp within a track, with an optional label. */
data class PinRequest(
    val track_id: String,
    val timestamp_seconds: Double,
    val label: String? = null
)
