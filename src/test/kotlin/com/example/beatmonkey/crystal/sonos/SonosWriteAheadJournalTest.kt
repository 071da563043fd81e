/*
 * Checks SonosWriteAheadJournalStore on its own and inside SonosPlaybackEngine, with one journal
 * file in a fresh temporary directory. Opening a new store on the same file stands for an app
 * restart. A recorded entry is read back as UNCERTAIN and stays until a stop proof or the user's
 * acknowledgement removes it. FakeSpeaker, shared with the orchestrator test, flags writes made
 * while its store holds no unresolved entry, which is how the journal-first order is checked. The
 * last test runs the engine's poll loop to see it advance the queue when a track ends.
 */
package com.example.beatmonkey.crystal.sonos

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Every speaker write is journaled first; only a confirmed stop (or the user) clears it. */
class SonosWriteAheadJournalTest {

    /**
     * Created for each test instance and deleted in tearDown, so no journal leaks between tests.
     */
    private val dir = kotlin.io.path.createTempDirectory("sonos-wal").toFile()
    private val walFile = File(dir, "sonos-remote-safety.wal")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val speaker = SonosDiscoveredSpeaker(
        uuid = "RINCON_000E58ABCDEF01400", roomName = "Living", modelName = "One", hostIp = "192.168.1.20",
        sslPort = 1443, coordinatorUuid = "RINCON_000E58ABCDEF01400", coordinatorIp = "192.168.1.20",
        coordinatorRoomName = "Living", groupMemberCount = 1, swGen = 2, softwareVersion = "1",
    )
    private val item = SonosMediaItem(mediaId = "m1", songId = "s1", albumId = "a1", streamUrl = "https://music.example.com/rest/stream?id=s1", title = "Set")

    /**
     * The 60-second poll interval keeps background polling out of these tests, while confirmations
     * poll every 5 ms.
     */
    private fun engine(store: SonosWriteAheadJournalStore, speakerFake: SonosTransport) = SonosPlaybackEngine(
        speakerFake, scope, store, commandConfirmTimeoutMs = 300, loadConfirmTimeoutMs = 300,
        seekConfirmTimeoutMs = 300, pollIntervalMs = 60_000, confirmPollMs = 5,
    )

    @After
    fun tearDown() {
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun recordedEntryComesBackUncertainAndLeavesOnlyWithAStopProof() {
        SonosWriteAheadJournalStore(walFile).use { store ->
            store.loadAndHydrate()
            // Records one entry for generation 3 and closes the store, so the next store must read
            // it from disk.
            assertTrue(store.recordActiveOrPending(speaker, engineGeneration = 3, mayHavePlayed = true).isSuccess)
        }
        SonosWriteAheadJournalStore(walFile).use { store ->
            val entry = store.loadAndHydrate().getOrThrow().single()
            assertEquals(SonosPlaybackEngine.RemoteCleanupStatus.UNCERTAIN, entry.cleanupStatus)
            assertTrue(entry.mayHavePlayed)
            val playing = SonosWriteAheadJournalStore.ConfirmedRemoteStopProof(SonosTransportState.PLAYING)
            // A PLAYING proof is no stop, so removal is refused as failed closed and the entry
            // stays.
            assertTrue(store.confirmStoppedOrPausedAndRemove(speaker, playing).isFailedClosed)
            val stopped = SonosWriteAheadJournalStore.ConfirmedRemoteStopProof(SonosTransportState.STOPPED)
            // A STOPPED proof removes the entry, and a third store then finds the file empty.
            assertTrue(store.confirmStoppedOrPausedAndRemove(speaker, stopped).getOrThrow().removed)
        }
        SonosWriteAheadJournalStore(walFile).use { assertTrue(it.loadAndHydrate().getOrThrow().isEmpty()) }
    }

    @Test
    fun engineJournalsBeforeWritingAndClearsOnConfirmedStop() = runBlocking {
        SonosWriteAheadJournalStore(walFile).use { store ->
            val fake = FakeSpeaker(store)
            val engine = engine(store, fake)
            assertTrue(engine.loadQueue(speaker, listOf(item), 0, 0L, playWhenReady = true).isSuccess)
            assertEquals(SonosTransportState.PLAYING, fake.state)
            // A false flag shows the engine journaled before its first setAvTransportUri and play.
            assertFalse(fake.wroteWithoutJournal)
            assertTrue(store.hasUnresolvedEntries())

            // The fake obeys stop, so disconnect confirms it, clears the journal, returns the
            // queue snapshot and drops the speaker from engine state.
            val result = engine.disconnect()
            assertTrue(result.remoteConfirmedStoppedOrPaused)
            assertEquals(listOf(item), result.snapshot.items)
            assertFalse(store.hasUnresolvedEntries())
            assertEquals(null, engine.state.value.speaker)
        }
    }

    @Test
    fun unconfirmedStopBlocksPlaybackAcrossRestartUntilAcknowledged() = runBlocking {
        SonosWriteAheadJournalStore(walFile).use { store ->
            val fake = FakeSpeaker(store)
            val engine = engine(store, fake)
            engine.loadQueue(speaker, listOf(item), 0, 0L, playWhenReady = true)
            // From here the speaker ignores stop and pause, so disconnect cannot confirm and the
            // entry stays uncertain.
            fake.ignoresStop = true
            assertFalse(engine.disconnect().remoteConfirmedStoppedOrPaused)
            assertTrue(engine.hasUncertainRemoteCleanup())
        }
        // New store and engine on the same file, so the uncertain state is restored from disk
        // alone.
        SonosWriteAheadJournalStore(walFile).use { store ->
            val fake = FakeSpeaker(store)
            val engine = engine(store, fake)
            assertTrue(engine.hasUncertainRemoteCleanup())
            // While cleanup is uncertain, loading is refused with a PolicyViolation before any
            // write, so the fake's uri stays empty.
            val refused = engine.loadQueue(speaker, listOf(item), 0, 0L, playWhenReady = true)
            assertTrue((refused.exceptionOrNull() as SonosTransportException).error is SonosTransportError.PolicyViolation)
            assertEquals("", fake.uri)

            // Acknowledging an empty set changes nothing; acknowledging every uncertain journal
            // clears both the engine flag and the store.
            assertFalse(engine.acknowledgeUncertainRisk(emptySet()))
            assertTrue(engine.acknowledgeUncertainRisk(engine.uncertainRemoteJournals().toSet()))
            assertFalse(engine.hasUncertainRemoteCleanup())
            assertFalse(store.hasUnresolvedEntries())
        }
    }

    @Test
    fun aQueuePlaysOnPastEachTrackEnd() = runBlocking {
        SonosWriteAheadJournalStore(walFile).use { store ->
            val fake = FakeSpeaker(store)
            // The 20 ms poll interval lets the engine see position and state changes quickly.
            val engine = SonosPlaybackEngine(
                fake, scope, store, commandConfirmTimeoutMs = 300, loadConfirmTimeoutMs = 300,
                seekConfirmTimeoutMs = 300, pollIntervalMs = 20, confirmPollMs = 5,
            )
            val queue = (1..3).map { item.copy(mediaId = "m$it", songId = "s$it", streamUrl = "https://music.example.com/rest/stream?id=s$it") }
            assertTrue(engine.loadQueue(speaker, queue, 0, 0L, playWhenReady = true).isSuccess)
            for (next in 1..2) {
                // UNDISPATCHED subscribes to events at once, before the speaker changes, so the
                // TrackAdvanced event cannot be missed.
                val advanced = async(start = CoroutineStart.UNDISPATCHED) {
                    withTimeout(5_000) { engine.events.first { it is SonosPlaybackEngine.SonosEngineEvent.TrackAdvanced } }
                }
                // The speaker reaches the track's end (0:10:00) and stops there.
                fake.positionMs = 599_000
                // Waits until a poll has confirmed that position, so the engine knows the track
                // was near its end before it sees the stop.
                withTimeout(5_000) { while (engine.state.value.confirmedPositionMs != 599_000L) delay(5) }
                // A stop near the end must advance to index next and load queue[next]'s stream.
                fake.state = SonosTransportState.STOPPED
                assertEquals(next, (advanced.await() as SonosPlaybackEngine.SonosEngineEvent.TrackAdvanced).index)
                assertEquals(queue[next].streamUrl, fake.uri)
            }
        }
    }
}

/** A speaker in memory; [ignoresStop] makes it keep playing whatever it is told. */
internal class FakeSpeaker(private val store: SonosWriteAheadJournalStore? = null) : SonosTransport {
    /**
     * Public and mutable, so tests move the speaker between states directly.
     */
    var state = SonosTransportState.STOPPED
    var uri = ""
    var ignoresStop = false
    /**
     * Set only when a store is given and holds no unresolved entry at the time of a write; without
     * a store it never changes.
     */
    var wroteWithoutJournal = false
    var positionMs = 0L
    /**
     * Discovery calls are not used by these tests and throw if reached.
     */
    override suspend fun fetchDeviceDescription(ip: String, expectedUdn: String?, allowHttpDiscoveryFallback: Boolean) = error("unused")
    override suspend fun getZoneGroupState(ip: String, expectedUdn: String?, allowHttpDiscoveryFallback: Boolean) = error("unused")
    override suspend fun getTransportInfo(ip: String) = SonosTransportInfo(state, "OK", "1")
    override suspend fun getMediaInfo(ip: String) = SonosMediaInfo(1, "", null, uri, "", "", "", "NETWORK")
    /**
     * Reports a fixed 0:10:00 duration, which is 600_000 ms, along with the current uri and
     * positionMs for the engine's polls.
     */
    override suspend fun getPositionInfo(ip: String) = SonosPositionInfo(1, "0:10:00", 600_000, "", uri, "", positionMs, "", 0, 0)
    override suspend fun setAvTransportUri(ip: String, streamUrl: String, metadataXml: String) {
        if (store?.hasUnresolvedEntries() == false) wroteWithoutJournal = true
        uri = streamUrl
    }
    override suspend fun play(ip: String) { if (store?.hasUnresolvedEntries() == false) wroteWithoutJournal = true; state = SonosTransportState.PLAYING }
    /**
     * Both pause and stop do nothing while ignoresStop is set; play still works.
     */
    override suspend fun pause(ip: String) { if (!ignoresStop) state = SonosTransportState.PAUSED_PLAYBACK }
    override suspend fun stop(ip: String) { if (!ignoresStop) state = SonosTransportState.STOPPED }
    override suspend fun getVolume(ip: String, isGroup: Boolean) = 20
    override suspend fun setVolume(ip: String, volume0To100: Int, isGroup: Boolean) = Unit
    override suspend fun getMute(ip: String, isGroup: Boolean) = false
    override suspend fun setMute(ip: String, muted: Boolean, isGroup: Boolean) = Unit
    /**
     * Next-URI preloading is accepted and ignored, so uri changes only through setAvTransportUri.
     */
    override suspend fun setNextAvTransportUri(ip: String, streamUrl: String, metadataXml: String) = Unit
    /**
     * The seek position is stored and then reported by getPositionInfo; the orchestrator test
     * reads it back as 30_000.
     */
    override suspend fun seekRelTime(ip: String, positionMs: Long) { this.positionMs = positionMs }
}
