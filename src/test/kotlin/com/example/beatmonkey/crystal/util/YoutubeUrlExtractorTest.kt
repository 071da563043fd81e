/*
 * Checks how YoutubeUrlExtractor finds a media link in shared text: a YouTube link inside prose is
 * cut out with its video and playlist ids, and a youtu.be short link gives the same video id.
 * SoundCloud is reported only when no YouTube link is present, and a link to another host gives
 * null.
 */
package com.example.beatmonkey.crystal.util

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Shared text -> the media link that the share receiver hands to the download job. */
@RunWith(AndroidJUnit4::class)
class YoutubeUrlExtractorTest {

    @Test
    fun youtubeLinkInSharedTextGivesVideoAndPlaylistIds() {
        val video = YoutubeUrlExtractor.extractUrl(
            "Watch this set https://www.youtube.com/watch?v=abcdefghijk&list=PL123 at the festival"
        )!!
        // The surrounding words are dropped, but the whole query string stays in the url.
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk&list=PL123", video.url)
        assertEquals("abcdefghijk", video.videoId)
        assertEquals("PL123", video.playlistId)
        assertTrue(video.isPlaylist)
        assertEquals(SharedMediaType.YOUTUBE, video.mediaType)
        assertEquals("abcdefghijk", YoutubeUrlExtractor.extractUrl("https://youtu.be/abcdefghijk")!!.videoId)
    }

    @Test
    fun soundCloudIsTriedOnlyWithoutAYoutubeLink() {
        val set = YoutubeUrlExtractor.extractUrl("hear https://soundcloud.com/dj/sets/live-2024 now")!!
        assertEquals(SharedMediaType.SOUNDCLOUD, set.mediaType)
        assertTrue(set.isPlaylist)
        // The SoundCloud link comes first here, yet YouTube wins, so text order does not pick the
        // link.
        val both = YoutubeUrlExtractor.extractUrl("https://soundcloud.com/dj/a https://youtu.be/abcdefghijk")!!
        assertEquals(SharedMediaType.YOUTUBE, both.mediaType)
        assertNull(YoutubeUrlExtractor.extractUrl("no link here https://example.com/x"))
    }
}
