/*
 * Tests CastTransferPolicy's two directions on plain snapshots. Moving to Cast runs through
 * toCast, which fills in a fixed server base, generation 7 and lookup lambdas backed by maps. Ids
 * missing from the maps fail with an exception, so every unresolved item goes down the failure
 * path. Moving back to the phone is called directly with a resolver that supplies local file URIs.
 */
package com.example.beatmonkey.crystal.cast

import com.example.beatmonkey.crystal.cast.CastTransferPolicy.Decision
import com.example.beatmonkey.crystal.cast.CastTransferPolicy.QueueItem
import com.example.beatmonkey.crystal.cast.CastTransferPolicy.Snapshot
import com.example.beatmonkey.crystal.cast.CastTransferPolicy.SwitchbackBehavior
import com.example.beatmonkey.crystal.data.Song
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Moving a queue to a Cast receiver (server streams, all or nothing) and back to the phone. */
class CastTransferPolicyTest {

    private val server = "https://music.example"
    /**
     * Builds the stream URL the policy is expected to emit; the tests compare URIs against this
     * same function.
     */
    private fun stream(id: String) = "$server/rest/stream?id=$id&t=x"

    /**
     * Wraps the suspend call in runBlocking. active controls the is-still-active lambda, while the
     * second lambda always answers true.
     */
    private fun toCast(
        snapshot: Snapshot,
        songs: Map<String, Song> = emptyMap(),
        albums: Map<String, List<Song>> = emptyMap(),
        active: Boolean = true,
    ) = runBlocking {
        CastTransferPolicy.prepareTransferToCast(
            snapshot, server, 7L, { active }, { true },
            { id -> songs[id]?.let { Result.success(it) } ?: Result.failure(IllegalStateException("404")) },
            { id -> albums[id]?.let { Result.success(it) } ?: Result.failure(IllegalStateException("404")) },
            ::stream, { "$server/rest/getCoverArt?id=$it" },
        )
    }

    @Test
    fun everyItemGetsAServerStreamAndAnAlbumStartsAtItsFirstSong() {
        val snapshot = Snapshot(
            listOf(QueueItem("file:///sdcard/set.mp3", songId = "s1"), QueueItem("al-9")),
            currentIndex = 1, positionMs = 42_000L, playWhenReady = true,
        )
        val plan = (toCast(snapshot, mapOf("s1" to Song("s1", "One")), mapOf("al-9" to listOf(Song("s9", "Nine")))) as Decision.Ready).plan
        // The file URI is replaced by a server stream, and the album expands to its first song s9.
        assertEquals(listOf(stream("s1"), stream("s9")), plan.items.map { it.uri })
        assertEquals(listOf("s1", "s9"), plan.items.map { it.songId })
        // The album expands to a single song here, so the start index and position carry over
        // unchanged.
        assertEquals(1, plan.startIndex)
        assertEquals(42_000L, plan.positionMs)
        assertFalse(CastTransferPolicy.hasLocalOnlyCastItem(plan.items))
    }

    @Test
    fun oneUnresolvableItemRejectsTheQueueAndAStaleGenerationCancels() {
        // "gone" is in neither map, so its lookups fail while s1 resolves.
        val snapshot = Snapshot(listOf(QueueItem("s1"), QueueItem("gone")), 0, 0L, false)
        val rejected = toCast(snapshot, mapOf("s1" to Song("s1", "One")))
        assertTrue(rejected is Decision.Rejected)
        // A rejected transfer keeps the phone player, LOCAL_EXO, as the active target.
        assertEquals(CastTransferPolicy.Target.LOCAL_EXO, (rejected as Decision.Rejected).keepActiveTarget)
        // An inactive check yields Cancelled carrying the generation passed in, 7.
        assertEquals(Decision.Cancelled(7L), toCast(snapshot, mapOf("s1" to Song("s1", "One")), active = false))
        // A generation mismatch (7 against 8) blocks the commit.
        assertFalse(CastTransferPolicy.shouldCommitTransfer(7L, 8L, CastTransferPolicy.Target.CAST_REMOTE, true))
        // With the generations equal, a false last argument also blocks the commit.
        assertFalse(CastTransferPolicy.shouldCommitTransfer(7L, 7L, CastTransferPolicy.Target.CAST_REMOTE, false))
    }

    @Test
    fun switchbackPrefersLocalFilesAndReusesTheLastPositionOfTheSameTrack() {
        // The remote snapshot reports -1 as its position at index 1.
        val remote = Snapshot(listOf(QueueItem("a", uri = stream("a")), QueueItem("b", uri = stream("b"))), 1, -1L, true)
        val lastKnown = Snapshot(remote.items, 1, 90_000L, true)
        // The resolver returns a file only for "b"; a null result keeps the server stream for "a".
        val plan = (CastTransferPolicy.prepareSwitchbackToLocal(remote, lastKnown, SwitchbackBehavior.PAUSE_ON_UNAVAILABLE, 3L) {
            if (it.mediaId == "b") "file:///data/b.mp3" else null
        } as Decision.Ready).plan
        assertEquals(listOf(stream("a"), "file:///data/b.mp3"), plan.items.map { it.uri })
        // The -1 is replaced by the last known 90 s because both snapshots point at the same index
        // over the same items.
        assertEquals(90_000L, plan.positionMs)
        // With PAUSE_ON_UNAVAILABLE the plan does not start playing, although both snapshots had
        // playWhenReady true.
        assertFalse(plan.playWhenReady)
        val empty = Snapshot(emptyList(), 0, 0L, false)
        // An empty queue is rejected even under PRESERVE_PLAY_WHEN_READY.
        assertTrue(CastTransferPolicy.prepareSwitchbackToLocal(empty, null, SwitchbackBehavior.PRESERVE_PLAY_WHEN_READY, 3L) is Decision.Rejected)
    }
}
