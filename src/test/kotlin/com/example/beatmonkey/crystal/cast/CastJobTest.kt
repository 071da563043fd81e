package com.example.beatmonkey.crystal.cast

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.prepareCastTransfer
import com.example.beatmonkey.crystal.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Cast can't run here (no Cast device or Play services): a set playing on the phone is taken up to the Cast
 * library's boundary, the service's transfer plan and the queue items it would load on the receiver.
 */
@RunWith(AndroidJUnit4::class)
class CastJobTest {
    @Test
    fun aSetPlayingOnThePhoneIsPlannedForTheReceiverAsServerStreamsAtItsPosition() {
        synchronized(StubServer.state) { StubServer.state.playQueues.remove("digger") } // no saved set on the deck: one "Play" on screen
        val d = AppDriver()
        try {
            val song = StubServer.state.albumByName("Peggy Gou @ Coachella 2024")!!.songs[0]
            d.waitFor("Niet nu"); d.tap("Niet nu")
            d.tap("Catalogue"); d.type("Search sets", "Coachella"); d.waitFor("Peggy Gou"); d.tap("Peggy Gou")
            d.waitFor("Add to record bag"); d.tap("Play")
            val s = d.service.get()
            d.awaitPlayer("the set playing") { true.takeIf { s.exoPlayer.currentPosition > 5_000 } }
            val snapshot = s.captureSnapshot(s.exoPlayer)
            val decision = runBlocking { s.prepareCastTransfer(snapshot, s.castCoordinator.generation) { true } }
            val plan = (decision as? CastTransferPolicy.Decision.Ready)?.plan ?: error("no plan: $decision")
            assertEquals(listOf(song.id), plan.items.map { it.songId })
            assertEquals(snapshot.positionMs, plan.positionMs)
            val queue = plan.items.map { CastMediaItemConverter().toMediaQueueItem(s.queueItemToMediaItem(it, forCast = true)) }
            val url = queue.single().media!!.contentUrl!!
            assertTrue(url, url.startsWith("https://music.example/rest/stream") && "id=${song.id}" in url)
            assertEquals(song.id, queue.single().media!!.customData!!.getString("beatmonkeySongId"))
        } finally { d.close() }
    }
}
