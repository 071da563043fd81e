/*
 * Tests TrackMomentSyncEngine with an in-memory store and a fake remote. Intents are enqueued per
 * owner and show in the UI at once. They are flushed in order to the remote, and the results pass
 * generation checks so that a call overlapping an account switch is discarded. A second engine
 * built over the same store plays the part of a restart and reads back the persisted outbox and
 * confirmed moments. Server sync pages through every moment and replaces the confirmed set.
 */
package com.example.beatmonkey.crystal.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The owner-scoped moment outbox: enqueue, flush, server page sync and generation checks. */
class TrackMomentSyncEngineTest {
    /**
     * Holds the persisted JSON in memory; sharing one instance between engines simulates a
     * restart.
     */
    private class MemoryStore : TrackMomentPersistenceStore {
        var json: String? = null
        override fun readJson() = json
        override fun writeJson(json: String) { this.json = json }
    }

    /**
     * Records every call, runs onCall before the failure check, and fails every upsert and delete
     * when failWith is set.
     */
    private class FakeRemote(var failWith: Exception? = null) : TrackMomentRemoteApi {
        val server = linkedMapOf<String, TrackMomentSnapshot>()
        val calls = mutableListOf<String>()
        var onCall: () -> Unit = {}
        override suspend fun upsertMoment(ownerId: String, snapshot: TrackMomentSnapshot): Result<TrackMomentSnapshot> {
            calls += "up:${snapshot.momentKey}"; onCall()
            failWith?.let { return Result.failure(it) }
            server[snapshot.momentKey!!] = snapshot
            // The reply's displayTime "server" lets a test see that the server reply was applied
            // locally.
            return Result.success(snapshot.copy(displayTime = "server"))
        }
        override suspend fun deleteMoment(ownerId: String, momentKey: String): Result<Unit> {
            calls += "del:$momentKey"; onCall()
            failWith?.let { return Result.failure(it) }
            server.remove(momentKey); return Result.success(Unit)
        }
        override suspend fun fetchMomentsPage(ownerId: String, limit: Int, offset: Int): Result<TrackMomentFavoritesPage> {
            calls += "page:$offset"
            val all = server.values.toList()
            // Pages hold one moment each, so three moments take three page calls.
            return Result.success(TrackMomentFavoritesPage(all.drop(offset).take(1), total = all.size, limit = 1, offset = offset))
        }
    }

    private fun moment(start: Int) = TrackMomentSnapshot(setId = "s1", mediaId = "m1", startSeconds = start, artist = "A", title = "T$start")

    @Test
    fun enqueuedIntentsShowAtOnceFlushInOrderAndSurviveARestart() = runBlocking {
        val store = MemoryStore()
        val engine = TrackMomentSyncEngine("u1", store)
        val remote = FakeRemote()
        engine.enqueueLocalIntent("u1", TrackMomentIntent.ADD, moment(10))
        engine.enqueueLocalIntent("u1", TrackMomentIntent.ADD, moment(20))
        engine.enqueueLocalIntent("u1", TrackMomentIntent.REMOVE, moment(10))
        // Adding 10 and 20 and then removing 10 shows only T20 at once, before any flush.
        assertEquals(listOf("T20"), engine.getActiveUiMoments().map { it.title })
        // Two pending entries remain, and a new engine over the same store reads them back.
        assertEquals(2, TrackMomentSyncEngine("u1", store).getPendingOutboxForOwner("u1").size)

        assertTrue(engine.flushOutboxForOwner("u1", remote, engine.currentGeneration).isSuccess)
        val key20 = TrackMomentIdentity.computeLocalMomentKey(moment(20))
        val key10 = TrackMomentIdentity.computeLocalMomentKey(moment(10))
        // The flush runs the upsert of 20 before the delete of 10.
        assertEquals(listOf("up:$key20", "del:$key10"), remote.calls)
        assertTrue(engine.getPendingOutboxForOwner("u1").isEmpty())
        // The confirmed moment carries the server's reply, not the local snapshot.
        assertEquals(listOf("server"), engine.getActiveUiMoments().map { it.displayTime })
        // A fresh engine restores the confirmed key from the store.
        assertEquals(setOf(key20), TrackMomentSyncEngine("u1", store).getActiveUiMomentKeys())
    }

    @Test
    fun failedFlushKeepsTheOutboxAndReturnsTheError() = runBlocking {
        val engine = TrackMomentSyncEngine("u1", MemoryStore())
        engine.enqueueLocalIntent("u1", TrackMomentIntent.ADD, moment(10))
        val error = IOException("offline")
        val result = engine.flushOutboxForOwner("u1", FakeRemote(error), engine.currentGeneration)
        // The flush returns the remote's own exception, and the outbox keeps its entry.
        assertEquals(error, result.exceptionOrNull())
        assertEquals(1, engine.getPendingOutboxForOwner("u1").size)
    }

    @Test
    fun ownerSwitchDuringACallDiscardsItsResult() = runBlocking {
        val engine = TrackMomentSyncEngine("u1", MemoryStore())
        engine.enqueueLocalIntent("u1", TrackMomentIntent.ADD, moment(10))
        val generation = engine.currentGeneration
        // The account switch happens inside the remote call, so the reply arrives for a stale
        // generation.
        val remote = FakeRemote().apply { onCall = { engine.switchActiveAccount("u2") } }
        assertTrue(engine.flushOutboxForOwner("u1", remote, generation).isFailure)
        assertEquals(1, engine.getPendingOutboxForOwner("u1").size)
        // The UI now belongs to u2, which has no moments.
        assertTrue(engine.getActiveUiMoments().isEmpty())
        // Back on u1 the old generation is still stale: the server is not even called.
        engine.switchActiveAccount("u1")
        remote.calls.clear()
        assertTrue(engine.flushOutboxForOwner("u1", remote, generation).isFailure)
        // The stale generation is refused before any remote call.
        assertTrue(remote.calls.isEmpty())
    }

    @Test
    fun serverSyncReadsEveryPageAndReplacesTheConfirmedMoments() = runBlocking {
        val engine = TrackMomentSyncEngine("u1", MemoryStore())
        val remote = FakeRemote()
        listOf(10, 20, 30).forEach { val m = moment(it); remote.server[TrackMomentIdentity.computeLocalMomentKey(m)] = m }
        assertTrue(engine.syncAllServerPagesForOwner("u1", engine.currentGeneration, remote).isSuccess)
        // Offsets 0, 1 and 2 are requested until all three moments are read.
        assertEquals(listOf("page:0", "page:1", "page:2"), remote.calls)
        assertEquals(listOf("T10", "T20", "T30"), engine.getActiveUiMoments().map { it.title })
        remote.server.clear()
        engine.syncAllServerPagesForOwner("u1", engine.currentGeneration, remote)
        // A sync against an empty server clears the confirmed moments.
        assertTrue(engine.getActiveUiMoments().isEmpty())
    }

    @Test
    fun aReplyItemWithoutArtistOrTitleKeepsThoseOfTheSnapshotSent() {
        // A reply without an artist or title falls back to those of the snapshot sent.
        val saved = TrackMomentFavoriteItemDto(moment_key = "k", set_id = "s1").toTrackMomentSnapshot(moment(90))
        assertEquals("A" to "T90", saved.artist to saved.title)
    }
}
