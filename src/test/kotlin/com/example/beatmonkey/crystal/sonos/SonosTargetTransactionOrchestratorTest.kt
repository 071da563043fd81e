/*
 * Exercises SonosTargetTransactionOrchestrator with a real SonosPlaybackEngine over FakeSpeaker.
 * The host object records what the orchestrator asks of the app: the resolved queue in onSonos,
 * the local plan in localPlan and reported errors in errors. Each operation runs with a token
 * acquired from SonosOutputOperationGate for its kind. One test checks a plain transfer and
 * ownership. The other makes the speaker ignore stop, so the disconnect cannot confirm, and then
 * retries the cleanup once stop works again.
 */
package com.example.beatmonkey.crystal.sonos

import com.example.beatmonkey.crystal.cast.CastTransferPolicy
import com.example.beatmonkey.crystal.data.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Phone -> speaker -> phone as gated transactions, with a speaker that may refuse to stop. */
class SonosTargetTransactionOrchestratorTest {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val speaker = FakeSpeaker()
    /**
     * Confirm timeouts of 300 ms keep a refused stop from stalling the test. The 60-second poll
     * interval keeps background polling out of the way, while confirmations poll every 5 ms. No
     * journal store is given.
     */
    private val engine = SonosPlaybackEngine(
        speaker, scope, null, commandConfirmTimeoutMs = 300, loadConfirmTimeoutMs = 300,
        seekConfirmTimeoutMs = 300, pollIntervalMs = 60_000, confirmPollMs = 5,
    )
    private val gate = SonosOutputOperationGate()
    private val coordinator = SonosTransferCoordinator()
    /**
     * Positional arguments in the order named in SonosWriteAheadJournalTest: a one-member group on
     * port 1443 that is its own coordinator.
     */
    private val living = SonosDiscoveredSpeaker(
        "RINCON_000E58ABCDEF01400", "Living", "One", "192.168.1.20", 1443,
        "RINCON_000E58ABCDEF01400", "192.168.1.20", "Living", 1, 2, "1",
    )
    /**
     * Two items at index 1 and 30_000 ms, playing, so the transfer should load s2 and seek to 30
     * seconds.
     */
    private val snapshot = CastTransferPolicy.Snapshot(
        listOf(CastTransferPolicy.QueueItem("al-1", "s1"), CastTransferPolicy.QueueItem("al-2", "s2")), 1, 30_000, true,
    )

    private var onSonos: List<SonosTransferPolicy.ResolvedQueueItem>? = null
    private var localPlan: SonosTransferPolicy.LocalSwitchbackPlan? = null
    private val errors = mutableListOf<String>()

    private val host = object : SonosTargetTransactionHost {
        override fun clockMs() = System.currentTimeMillis()
        override fun log(message: String) = Unit
        override fun clearError() = Unit
        override fun reportError(message: String) { errors += message }
        override fun safeErrorMessage(error: Throwable) = error.toString()
        override fun updateLastActiveSonosSnapshot(snapshot: CastTransferPolicy.Snapshot?) = Unit
        override fun captureSonosAdapterSnapshot(): CastTransferPolicy.Snapshot? = null
        override fun onTlsPinningError(speaker: SonosDiscoveredSpeaker) = Unit
        override fun clearLocalStagingAndRestoreVolume() = Unit
        override fun publishManagerState(active: Boolean, connecting: Boolean, speaker: SonosDiscoveredSpeaker?, volume: Int?, isMuted: Boolean?) = Unit
        override fun isCastSessionReady() = false
        override fun isCastTargetActive() = false
        override fun isSonosTargetActive() = onSonos != null
        override fun resolveLocalUri(item: CastTransferPolicy.QueueItem) = "file:///${item.mediaId}"
        // Delegates to the real SonosTransferPolicy with a public server base, 600-second songs
        // and no album songs, so resolving needs no network.
        override suspend fun prepareTransferToSonos(snapshot: CastTransferPolicy.Snapshot, generation: Long, isGenerationActive: (Long) -> Boolean) =
            SonosTransferPolicy.prepareTransferToSonos(
                snapshot, "https://music.example.com", generation, isGenerationActive,
                { Result.success(Song(it, "Set $it", duration = 600)) }, { Result.success(emptyList()) },
                { "https://music.example.com/rest/stream?id=$it" }, { "https://music.example.com/c/$it" },
            )
        override fun switchActivePlayerToSonos(speaker: SonosDiscoveredSpeaker, resolvedItems: List<SonosTransferPolicy.ResolvedQueueItem>, startIndex: Int, positionMs: Long, playWhenReady: Boolean) {
            onSonos = resolvedItems
        }
        override fun switchActivePlayerToExo() { onSonos = null }
        override fun applyLocalSwitchbackPlan(plan: SonosTransferPolicy.LocalSwitchbackPlan?) { localPlan = plan }
        override fun handoffToCastAfterDisconnect(plan: SonosTransferPolicy.LocalSwitchbackPlan?, remoteConfirmedStoppedOrPaused: Boolean) = Unit
    }
    private val orchestrator = SonosTargetTransactionOrchestrator(gate, coordinator, engine, host)

    /**
     * Throws ClassCastException if the gate is busy, since only Acquired carries a token. Each
     * operation therefore needs the previous one to have released the gate.
     */
    private fun token(kind: SonosOutputOperationGate.OperationKind) =
        (gate.tryAcquire(kind) as SonosOutputOperationGate.AcquireResult.Acquired).token

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun transferPlaysTheQueueOnTheSpeakerAndCommitsOwnership() = runBlocking {
        // LOCAL_EXO is passed as the current owner; after the call, ownership must be
        // SONOS_REMOTE.
        orchestrator.executeTransferToSonos(token(SonosOutputOperationGate.OperationKind.TRANSFER_TO_SONOS), living, snapshot, SonosTransferCoordinator.PlaybackTarget.LOCAL_EXO, false)
        assertEquals(SonosTransportState.PLAYING, speaker.state)
        assertEquals("https://music.example.com/rest/stream?id=s2", speaker.uri)
        // The seek carries the snapshot's position unchanged.
        assertEquals(30_000L, speaker.positionMs)
        assertEquals(2, onSonos?.size)
        assertEquals(SonosTransferCoordinator.PlaybackTarget.SONOS_REMOTE, coordinator.ownership)
        // A free gate shows the orchestrator released the token when the transaction finished.
        assertFalse(gate.isBusy)
    }

    @Test
    fun speakerThatWillNotStopLeavesThePhonePausedUntilARetryConfirms() = runBlocking {
        orchestrator.executeTransferToSonos(token(SonosOutputOperationGate.OperationKind.TRANSFER_TO_SONOS), living, snapshot, SonosTransferCoordinator.PlaybackTarget.LOCAL_EXO, false)
        // Set after the transfer, so loading and play succeed and only the disconnect's stop and
        // pause are ignored.
        speaker.ignoresStop = true
        orchestrator.executeDisconnectToLocal(
            token(SonosOutputOperationGate.OperationKind.DISCONNECT_TO_LOCAL),
            CastTransferPolicy.SwitchbackBehavior.PRESERVE_PLAY_WHEN_READY, snapshot, "", true,
        )
        val plan = localPlan!!
        // With the stop unconfirmed, the local plan must not play, despite
        // PRESERVE_PLAY_WHEN_READY and a playing snapshot.
        assertFalse(plan.playWhenReady)
        // Both items get local URIs from host.resolveLocalUri, in queue order.
        assertEquals(listOf("file:///al-1", "file:///al-2"), plan.items.map { it.uri })
        // The last reported error must carry the warning text checked here.
        assertTrue(errors.last().contains("dubbele audio"))
        assertTrue(engine.hasUncertainRemoteCleanup())

        speaker.ignoresStop = false
        // A fresh RETRY_UNCERTAIN_CLEANUP token is needed. The speaker now obeys stop, so the
        // engine drops its uncertain flag and the speaker ends STOPPED.
        orchestrator.executeRetryUncertainCleanup(token(SonosOutputOperationGate.OperationKind.RETRY_UNCERTAIN_CLEANUP))
        assertFalse(engine.hasUncertainRemoteCleanup())
        assertEquals(SonosTransportState.STOPPED, speaker.state)
    }
}
