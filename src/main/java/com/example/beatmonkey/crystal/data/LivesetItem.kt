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

/**
 * Builds a LivesetItem from the other names the screens use for its fields: artist, dj or dj_name
 * for the DJ; album, albumTitle, festival or event_name for the festival; name for the title;
 * duration (seconds) for durationSeconds; coverArtUrl, imageUrl or thumbnail_url for the cover;
 * streamUrl or audio_url for the audio. Missing values read as empty (duration 0).
 */
fun LivesetItem(
    id: String?, title: String? = null, name: String? = null,
    djName: String? = null, dj: String? = null, artist: String? = null, dj_name: String? = null,
    festivalName: String? = null, album: String? = null, albumTitle: String? = null, festival: String? = null, event_name: String? = null,
    year: String? = null, durationSeconds: Long? = null, duration: Number? = null,
    coverUrl: String? = null, coverArtUrl: String? = null, imageUrl: String? = null, thumbnail_url: String? = null,
    audioUrl: String? = null, streamUrl: String? = null, audio_url: String? = null,
    youtube_url: String? = null, @Suppress("UNUSED_PARAMETER") genre: String? = null, @Suppress("UNUSED_PARAMETER") uploadDate: String? = null,
): LivesetItem = LivesetItem(
    id = id.orEmpty(),
    title = title ?: name ?: "",
    djName = djName ?: dj ?: artist ?: dj_name ?: "",
    festivalName = festivalName ?: album ?: albumTitle ?: festival ?: event_name ?: "",
    year = year.orEmpty(),
    durationSeconds = durationSeconds ?: duration?.toLong() ?: 0L,
    coverUrl = coverUrl ?: coverArtUrl ?: imageUrl ?: thumbnail_url ?: "",
    audioUrl = audioUrl ?: streamUrl ?: audio_url ?: "",
    youtubeUrl = youtube_url,
)
