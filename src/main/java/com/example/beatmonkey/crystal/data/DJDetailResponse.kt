/*
 * Holds one DJ's profile and livesets; festival history and additional genres default to empty
 * strings when the constructor omits them.
 */
package com.example.beatmonkey.crystal.data

data class DJDetailResponse(
    val dj_name: String,
    val real_name: String,
    val bio: String,
    val image_url: String,
    val genres: String,
    val known_events: String,
    val livesets: List<DJLiveset>,
    val festival_history: String = "",
    val additional_genres: String = ""
)
