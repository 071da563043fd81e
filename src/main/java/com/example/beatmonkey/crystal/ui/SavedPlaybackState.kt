/*
 * Holds a saved snapshot of playback and rebuilds a playable LivesetItem from it. Position,
 * playing state and timestamp are kept in the snapshot but are not used in the conversion.
 */
package com.example.beatmonkey.crystal.ui

import com.example.beatmonkey.crystal.data.LivesetItem

data class SavedPlaybackState(
    val albumId: String = "",
    val albumName: String = "",
    val artistName: String = "",
    val festivalName: String = "",
    val year: String = "",
    val durationSeconds: Long = 0L,
    val coverUrl: String = "",
    val audioUrl: String = "",
    val positionSeconds: Long = 0L,
    val positionMs: Long = 0L,
    val isPlaying: Boolean = false,
    val timestamp: Long = 0L
) {
    fun toLivesetItem(): LivesetItem? {
        // An empty albumId means nothing was saved, so null is returned instead of an item with a
        // blank id.
        if (albumId.isEmpty()) return null
        // Blank name and artist get fallback labels, and a non-positive duration becomes 3600
        // seconds, so a saved 0 yields one hour.
        return LivesetItem(
            id = albumId,
            title = albumName.ifEmpty { "Liveset" },
            djName = artistName.ifEmpty { "Unknown DJ" },
            festivalName = festivalName,
            year = year,
            durationSeconds = if (durationSeconds > 0) durationSeconds else 3600L,
            coverUrl = coverUrl,
            audioUrl = audioUrl
        )
    }
}
