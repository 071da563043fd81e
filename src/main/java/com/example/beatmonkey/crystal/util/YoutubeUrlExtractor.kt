/*
 * Pulls the first YouTube or SoundCloud link out of shared text and turns it into a YouTubeVideo
 * record. extractUrl scans with the YouTube pattern first and tries SoundCloud only when no
 * YouTube link is found. The matched substring then goes to parseUrl or parseSoundCloudUrl.
 * parseUrl gets an 11-character video ID and a list= playlist ID from separate patterns. Both
 * validity checks just ask whether extractUrl found anything.
 */
package com.example.beatmonkey.crystal.util

object YoutubeUrlExtractor {

    // Matches standard YouTube URLs including shorts and youtu.be
    private val YOUTUBE_URL_REGEX = Regex(
        "https?://(?:(?:www\\.|m\\.|music\\.)?youtube\\.com/(?:watch\\?[^\\s\"<>]+|shorts/[^\\s\"<>]+|playlist\\?[^\\s\"<>]+|embed/[^\\s\"<>]+|live/[^\\s\"<>]+)|youtu\\.be/[^\\s\"<>]+)",
        RegexOption.IGNORE_CASE
    )

    // Matches SoundCloud URLs (covers www, m, bare domain, and on.soundcloud.com)
    private val SOUNDCLOUD_URL_REGEX = Regex(
        "https?://(?:(?:www\\.|m\\.)?soundcloud\\.com/[^\\s\"<>]|on\\.soundcloud\\.com/[^\\s\"<>])[^\\s\"<>]*",
        RegexOption.IGNORE_CASE
    )

    // Extracts video ID from various YouTube URL formats
    private val VIDEO_ID_PATTERNS = listOf(
        Regex("[?&]v=([a-zA-Z0-9_-]{11})"),           // watch?v=ID
        Regex("youtu\\.be/([a-zA-Z0-9_-]{11})"),       // youtu.be/ID
        Regex("/(?:shorts|embed|live)/([a-zA-Z0-9_-]{11})") // shorts/ID, embed/ID, live/ID
    )

    /**
     * Playlist IDs have no fixed length, so any run of ID characters after list= is taken.
     */
    private val PLAYLIST_ID_PATTERN = Regex("[?&]list=([a-zA-Z0-9_-]+)")

    fun extractUrl(sharedText: String?): YouTubeVideo? {
        if (sharedText.isNullOrBlank()) return null

        // Try YouTube first
        YOUTUBE_URL_REGEX.find(sharedText)?.let {
            return parseUrl(it.value.trim())
        }

        // Fall back to SoundCloud
        SOUNDCLOUD_URL_REGEX.find(sharedText)?.let {
            return parseSoundCloudUrl(it.value.trim())
        }

        return null
    }

    fun parseSoundCloudUrl(url: String): YouTubeVideo? {
        if (url.isBlank()) return null
        // This is a substring test, not a host parse, so any URL containing soundcloud.com passes.
        val isSoundCloud = url.contains("soundcloud.com") || url.contains("on.soundcloud.com")
        if (!isSoundCloud) return null

        // A /sets/ path marks a SoundCloud playlist; no video or playlist IDs are pulled out for
        // SoundCloud.
        val isPlaylist = url.contains("/sets/")
        return YouTubeVideo(
            url = url,
            videoId = null,
            isPlaylist = isPlaylist,
            playlistId = null,
            mediaType = SharedMediaType.SOUNDCLOUD
        )
    }

    fun parseUrl(url: String): YouTubeVideo? {
        if (url.isBlank()) return null

        // parseUrl is public, so SoundCloud links passed to it directly are sent on to the
        // SoundCloud parser.
        if (url.contains("soundcloud.com") || url.contains("on.soundcloud.com")) {
            return parseSoundCloudUrl(url)
        }

        // Extract video ID
        var videoId: String? = null
        // Patterns are tried in list order and the first match wins; for
        // watch?v=abcdefghijk&list=PL1 the v= pattern yields abcdefghijk.
        for (pattern in VIDEO_ID_PATTERNS) {
            pattern.find(url)?.let {
                videoId = it.groupValues[1]
                return@let
            }
            if (videoId != null) break
        }

        // Extract playlist ID
        val playlistMatch = PLAYLIST_ID_PATTERN.find(url)
        val playlistId = playlistMatch?.groupValues?.get(1)

        val isPlaylist = !playlistId.isNullOrBlank()

        // A URL with neither ID is still accepted if it mentions a YouTube host, so
        // youtube.com/watch?x=1 returns a record with both IDs null.
        if (videoId == null && playlistId == null && !url.contains("youtube.com") && !url.contains("youtu.be")) {
            return null
        }

        return YouTubeVideo(
            url = url,
            videoId = videoId,
            isPlaylist = isPlaylist,
            playlistId = playlistId,
            mediaType = SharedMediaType.YOUTUBE
        )
    }

    fun isValidYouTubeUrl(text: String?): Boolean {
        return extractUrl(text) != null
    }

    /**
     * This is the same check as isValidYouTubeUrl, and both return true for SoundCloud links too.
     */
    fun isValidMediaUrl(text: String?): Boolean {
        return extractUrl(text) != null
    }
}
