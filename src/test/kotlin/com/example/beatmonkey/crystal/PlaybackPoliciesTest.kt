/*
 * Exercises two policy objects with literal inputs and lambdas that record what they are asked to
 * do. PlaybackPersistencePolicy decides when a queue snapshot or a local position may be saved,
 * and how a seek is carried out. PlaybackStagingVolumePolicy mutes, pauses and restores volume
 * while cast or Sonos targets load. The policies act only through the callbacks they are given, so
 * each test asserts on the recorded calls or local variables afterwards. A staging policy instance
 * keeps its state between calls.
 */
package com.example.beatmonkey.crystal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Position/queue persistence rules and the local volume staging used while a remote target loads. */
class PlaybackPoliciesTest {

    /**
     * The saved selection that snapshots and position writes are compared against: set, song and
     * album ids.
     */
    private val id = PlaybackPersistencePolicy.Identity("set-1", "song-1", "album-1")

    @Test
    fun queueSnapshotNeedsTenSecondsAndAConfirmationForThisSelection() {
        // 10000 ms is the smallest position that yields a snapshot; 9999 ms yields none. A file
        // URI or a different set id also yields none.
        assertEquals(
            PlaybackQueueSave.Snapshot("song-1", "album-1", 10_000L),
            PlaybackPersistencePolicy.queueSnapshot("set-1", 10_000L, id)
        )
        assertNull(PlaybackPersistencePolicy.queueSnapshot("set-1", 9_999L, id))
        assertNull(PlaybackPersistencePolicy.queueSnapshot("file:/x.mp3", 60_000L, id))
        assertNull(PlaybackPersistencePolicy.queueSnapshot("set-2", 60_000L, id))
    }

    @Test
    fun localPositionIsWrittenOnlyForTheSavedSelection() {
        // Matching ids with true allow the write, while a different second id or an empty first id
        // refuses it. With a null second id, a null flag allows the write and false refuses it.
        assertTrue(PlaybackPersistencePolicy.canUpdateLocalPosition("set-1", "set-1", true))
        assertFalse(PlaybackPersistencePolicy.canUpdateLocalPosition("set-1", "set-2", true))
        assertFalse(PlaybackPersistencePolicy.canUpdateLocalPosition("", "set-1", true))
        assertTrue(PlaybackPersistencePolicy.canUpdateLocalPosition("set-1", null, null))
        assertFalse(PlaybackPersistencePolicy.canUpdateLocalPosition("set-1", null, false))
    }

    @Test
    fun seekOnAnUnloadedSetStartsItWithoutPersisting() {
        val calls = mutableListOf<String>()
        // When the set is not loaded, only the start callback runs, and it receives the target of
        // 5000 ms.
        PlaybackPersistencePolicy.seek(5_000L, false, { false }, { calls += "seek" }, { calls += "start$it" },
            { calls += "play" }, { calls += "persist" })
        assertEquals(listOf("start5000"), calls)
        calls.clear()
        // When the set is loaded, seek, play and persist run in that order, each with the same
        // position.
        PlaybackPersistencePolicy.seek(5_000L, true, { false }, { calls += "seek$it" }, { calls += "start" },
            { calls += "play" }, { calls += "persist$it" })
        assertEquals(listOf("seek5000", "play", "persist5000"), calls)
    }

    @Test
    fun stagingMutesAndPausesAndOnlyTheLastSlotRestoresVolume() {
        val policy = PlaybackStagingVolumePolicy()
        var volume = 1f
        var paused = false
        // Both slots mute, but only the cast slot is asked to pause.
        policy.beginCastStaging(true, true, { volume = 0f }, { paused = true })
        policy.beginSonosStaging(true, false, { volume = 0f }, {})
        assertEquals(0f, volume)
        assertTrue(paused)
        // Clearing one slot while the other is still staging returns false and keeps the volume at
        // 0. Clearing the last slot returns true and runs the restore callback.
        assertFalse(policy.clearCastStaging { volume = 1f })
        assertEquals(0f, volume)
        assertTrue(policy.clearSonosStaging { volume = 1f })
        assertEquals(1f, volume)
    }

    @Test
    fun stagedPlayIntentIsHandedToTheTransferOnceAndLostWithTheTarget() {
        val policy = PlaybackStagingVolumePolicy()
        policy.beginCastStaging(true, false, {}, {})
        var pauses = 0
        // A play request during cast staging pauses once and is remembered. The transfer consumes
        // it, so a second consume returns false.
        assertTrue(policy.handleCastPlayWhenReadyChanged(true, true, { pauses++ }, {}))
        assertEquals(1, pauses)
        assertTrue(policy.consumeCastPlayWhenReadyForTransfer())
        assertFalse(policy.consumeCastPlayWhenReadyForTransfer())

        var restored = false
        policy.beginSonosStaging(true, true, {}, {})
        // For Sonos, the change shown runs the restore callback and returns false. Afterwards
        // isStagingSonosEmptyQueue reports false.
        assertFalse(policy.handleSonosPlayWhenReadyChanged(true, false, {}, { restored = true }))
        assertTrue(restored)
        assertFalse(policy.isStagingSonosEmptyQueue())
    }
}
