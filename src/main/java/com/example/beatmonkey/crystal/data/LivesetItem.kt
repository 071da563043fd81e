/*
 * Holds one liveset's metadata and links, and renders its length in seconds as a clock string for
 * display.
 */
package com.example.beatmonkey.crystal.data

data class LivesetItem(
    val id: String,
    val title: String,
    val djName: String,
    val festivalName: String,
    val year: String,
    val durationSeconds: Long,
    val coverUrl: String,
    val audioUrl: String = "",
    val tracklistUrl: String? = null,
    val youtubeUrl: String? = null
) {
    /** A single song played as a set: artist as DJ, album as festival, cover URL may be missing. */
    constructor(id: String, title: String, dj: String, album: String, year: String, durationSeconds: Long, coverArtUrl: String?, audioUrl: String) :
        this(id, title, dj, album, year, durationSeconds, coverArtUrl.orEmpty(), audioUrl)

    fun getDurationFormatted(): String {
        val totalSeconds = durationSeconds
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        val hours = minutes / 60
        // Hours appear only from 3600 seconds up: 3725 gives 01:02:05, while 125 gives 02:05.
        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes % 60, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }
}
