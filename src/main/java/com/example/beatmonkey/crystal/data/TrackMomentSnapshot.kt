/*
 * Immutable record of one track moment within a set, where only setId and mediaId are required and
 * displayTime defaults to a placeholder when no time is known.
 */
package com.example.beatmonkey.crystal.data

data class TrackMomentSnapshot(
    val momentKey: String? = null,
    val setId: String,
    val mediaId: String,
    val startSeconds: Int? = null,
    val artist: String = "",
    val title: String = "",
    val remix: String? = null,
    val rawTitle: String? = null,
    val displayTime: String = "--:--",
    val setTitle: String? = null,
    val djName: String? = null,
    val sourceRowIndex: Int? = null
)
