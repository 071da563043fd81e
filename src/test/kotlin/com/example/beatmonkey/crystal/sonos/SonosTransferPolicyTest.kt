/*
 * Checks the two conversions in SonosTransferPolicy. prepareTransferToSonos resolves a local queue
 * snapshot into public stream items for the speaker. prepareSwitchbackToLocal turns a disconnect
 * result back into a local plan. prepare gives fixed server answers and lets each test swap the
 * stream URL builder or the generation check.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.Song
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Local queue -> Sonos queue (public streams only), and Sonos -> phone after a disconnect. */
class SonosTransferPolicyTest {

    private val server = "https://music.example.com"
    private val queue = listOf(
        CastTransferPolicy.QueueItem(mediaId = "al-1", songId = "s1", title = "Set one"),
        CastTransferPolicy.QueueItem(mediaId = "al-2", songId = "s2"),
    )

    /**
     * Generation 7 is passed, and active decides whether it is still current. getSong answers
     * every id with a 215-second song whose album id is al- plus the song id.
     */
    private fun prepare(
        stream: (String) -> String = { "$server/rest/stream?id=$it" },
        active: (Long) -> Boolean = { true },
    ) = runBlocking {
        SonosTransferPolicy.prepareTransferToSonos(
            CastTransferPolicy.Snapshot(queue, currentIndex = 5, positionMs = 42_000, playWhenReady = true),
            server, 7, active,
            getSong = { Result.success(Song(it, "Server $it", artist = "DJ", albumId = "al-$it", duration = 215)) },
            getAlbumSongs = { Result.success(emptyList()) },
            authenticatedStream = stream,
            coverArtUrl = { "$server/rest/getCoverArt?id=$it" },
        )
    }

    @Test
    fun serverSongsBecomePublicStreamsWithTheirMetadata() {
        val ready = prepare() as SonosTransferPolicy.TransferPreparation.Ready
        // currentIndex 5 is past the last index of the two-item queue and comes back as 1.
        assertEquals(1, ready.startIndex)
        assertEquals(42_000L, ready.positionMs)
        val first = ready.resolvedItems.first().sonosItem
        assertEquals("$server/rest/stream?id=s1", first.streamUrl)
        // A title already on the queue item wins over the server's; the second item has none and
        // takes Server s2.
        assertEquals("Set one", first.title)
        assertEquals("Server s2", ready.resolvedItems[1].sonosItem.title)
        // Duration in seconds becomes milliseconds: 215 gives 215_000.
        assertEquals(215_000L, first.durationMs)
        // Cover art comes from the song's album id, al-s1, not from the queue item's mediaId al-1.
        assertEquals("$server/rest/getCoverArt?id=al-s1", first.artworkUri)
    }

    @Test
    fun privateStreamIsRejectedAndAStaleGenerationCancels() {
        // A stream URL on a private address makes the whole preparation Rejected; an inactive
        // generation returns Cancelled carrying 7.
        assertTrue(prepare(stream = { "https://192.168.1.5/rest/stream?id=$it" }) is SonosTransferPolicy.TransferPreparation.Rejected)
        assertEquals(SonosTransferPolicy.TransferPreparation.Cancelled(7), prepare(active = { false }))
    }

    @Test
    fun phoneResumesOnlyAfterTheSpeakerConfirmedItStopped() {
        val handoff = SonosPlaybackEngine.SonosDisconnectSnapshot(
            speaker = null,
            items = listOf(SonosMediaItem("al-1", "s1", "al-1", "$server/rest/stream?id=s1", title = "Set one")),
            currentIndex = 0, positionMs = 90_000, playWhenReadyIntent = true, mayHavePlayed = true,
        )
        val local = { item: CastTransferPolicy.QueueItem -> "file:///downloads/${item.mediaId}.mp3" }
        // The remote stop is confirmed, so the play intent and the 90_000 ms position carry over,
        // and the URI comes from the local resolver.
        val confirmed = SonosTransferPolicy.prepareSwitchbackToLocal(
            SonosPlaybackEngine.SonosDisconnectResult(handoff, true, null), null,
            CastTransferPolicy.SwitchbackBehavior.PRESERVE_PLAY_WHEN_READY, local,
        )!!
        assertTrue(confirmed.playWhenReady)
        assertEquals(90_000L, confirmed.positionMs)
        assertEquals("file:///downloads/al-1.mp3", confirmed.items.single().uri)

        // Without a confirmed stop the phone stays paused, and the error message starts with the
        // timeout error's text.
        val uncertain = SonosTransferPolicy.prepareSwitchbackToLocal(
            SonosPlaybackEngine.SonosDisconnectResult(handoff, false, SonosTransportError.TimeoutError("Sonos reageert niet")), null,
            CastTransferPolicy.SwitchbackBehavior.PRESERVE_PLAY_WHEN_READY, local,
        )!!
        assertFalse(uncertain.playWhenReady)
        assertTrue(uncertain.errorMessage!!.startsWith("Sonos reageert niet"))
    }
}
