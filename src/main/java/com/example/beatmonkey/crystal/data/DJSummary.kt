/*
 * Summary of one DJ; id, festival_history and additional_genres default to empty strings.
 */
package com.example.beatmonkey.crystal.data

data class DJSummary(
    val id: String = "",
    val dj_name: String,
    val image_url: String,
    val bio: String,
    val genres: String,
    val known_events: String,
    val liveset_count: Int,
    val festival_history: String = "",
    val additional_genres: String = ""
)
