/*
 * Calls top-level playback functions directly with literal values and checks what they return,
 * with no Android runner involved. One group resolves session metadata from a base set
 * description, a tracklist and a position in milliseconds. Another reads tracklist paths and song
 * ids out of URLs. The update and keep decisions take set and song ids as positional arguments, so
 * the argument order in each call matters.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.data.TracklistTrackResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Per-track session metadata and the tracklist-update decisions of PlaybackService.
 * Parked as .kt.pending: PerTrackMediaMetadata.kt stays on the list until ui/whitelabel/MiniDeck.kt
 * compiles; rename to .kt when it comes off.
 */
class PerTrackMediaMetadataTest {

    /**
     * Its second and third fields are joined into the expected artist line, Tinlicker @ EDC Las
     * Vegas.
     */
    private val base = BaseSetMetadata("Live at EDC", "Tinlicker", "EDC Las Vegas")

    @Test
    fun currentTrackBecomesTheSessionTitleWithTheSetAsArtist() {
        val tracklist = TracklistResponse(tracks = listOf(
            TracklistTrackResponse(position = 1, artist = "Bicep", title = "Glue", cue_seconds = 0),
            TracklistTrackResponse(position = 2, artist = "ID", title = "ID", cue_seconds = 300),
        ))
        // 120000 ms is 120 s. That falls between the cue at 0 and the cue at 300, so the first
        // track is current and gives the title Bicep - Glue.
        val first = resolvePerTrackMediaMetadata(base, tracklist, 120_000L)
        assertTrue(first.isPerTrack)
        assertEquals("Bicep - Glue", first.title)
        assertEquals("Tinlicker @ EDC Las Vegas", first.artist)
        // At 301 s the second track is current. Its artist and title are both ID, and the expected
        // title for it is empty.
        assertEquals("", resolvePerTrackMediaMetadata(base, tracklist, 301_000L).title)
        // With no tracklist the result is not marked per-track.
        assertFalse(resolvePerTrackMediaMetadata(base, null, 0L).isPerTrack)
        // The expected value shows the set artist's own prefix being dropped from the second
        // argument before the two are joined with @.
        assertEquals("Tinlicker @ Mainstage", formatPerTrackMediaArtist("Tinlicker", "Tinlicker - Mainstage", ""))
    }

    @Test
    fun tracklistPathsAndStreamIdsAreReadFromTheirUrls() {
        // A bare id becomes a /tracklist/ path, and a full short URL passes through unchanged. A
        // URL missing the slash after .com comes back with the slash in place.
        assertEquals("/tracklist/abc", normalizeTracklistRequestPath("abc"))
        assertEquals("https://1001.tl/x", normalizeTracklistRequestPath("https://1001.tl/x"))
        assertEquals(
            "https://www.1001tracklists.com/tracklist/x.html",
            normalizeTracklistRequestPath("https://www.1001tracklists.com/tracklist/x.html".replace(".com/", ".com"))
        )
        // The id query parameter is read and percent-decoded (%20 becomes a space), even with a
        // trailing slash after stream.view. A cover-art URL gives null.
        assertEquals("s 1", extractCanonicalStreamSongId("https://music.example/rest/stream.view/?u=a&id=s%201&t=x"))
        assertNull(extractCanonicalStreamSongId("https://music.example/rest/getCoverArt?id=s1"))
        // The id in the stream URL wins over the first argument.
        assertEquals("s1", resolveConfirmedPlaybackSongId("other", "https://music.example/rest/stream?id=s1"))
        assertEquals("song-1", resolveTracklistPushSongId("al-1", "song-1", null))
        // When the first two arguments are equal, no song id is pushed.
        assertNull(resolveTracklistPushSongId("al-1", "al-1", null))
    }

    @Test
    fun metadataUpdatesApplyOnlyToTheSetThatIsPlaying() {
        // A matching set is accepted and marked as matching the active one. A different incoming
        // set is refused while the flag is true. With the flag false and the ids null it is
        // accepted. A differing incomingSongId refuses even a matching set.
        val matching = evaluateTracklistMetadataUpdate("set-1", "set-1", null, true, "set-1", "song-1", null)
        assertTrue(matching.accept)
        assertTrue(matching.matchesActive)
        val other = evaluateTracklistMetadataUpdate("set-2", "set-1", null, true, "set-1", "song-1", null)
        assertFalse(other.accept)
        assertTrue(evaluateTracklistMetadataUpdate("set-2", null, null, false, null, null, null).accept)
        assertFalse(evaluateTracklistMetadataUpdate("set-1", "set-1", null, true, "set-1", "song-1", null, incomingSongId = "song-2").accept)
    }

    @Test
    fun theLoadedTracklistIsKeptWhileTheSameSongPlays() {
        // The same song keeps the tracklist even when the set ids differ, while a different song
        // under the same set does not. An album id matching the first argument with a one-song
        // album also keeps it.
        assertTrue(shouldKeepPlaybackServiceTracklist("set-1", "song-1", "set-9", "song-1", null))
        assertFalse(shouldKeepPlaybackServiceTracklist("set-1", "song-1", "set-1", "song-2", null))
        assertTrue(shouldKeepPlaybackServiceTracklist("al-1", null, "x", null, "al-1", itemAlbumSongCount = 1))
        // Returns the pair song first, then set; the album id feeds neither part here.
        assertEquals("song-1" to "set-1", resolvePlaybackServiceTracklistCacheIds("set-1", "song-1", "al-1"))
    }
}
