/*
 * Tests PlaybackListenAccumulator with a monotonic clock the test drives through now. Play-state
 * changes and seeks are fed in with player positions. buildPlayStatRequest then gives the listen
 * time and position sent when the screen flushes the accumulator.
 */
package com.example.beatmonkey.crystal.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Listen time sent with stats/play when MainScreen flushes: only time spent playing counts. */
class PlaybackListenAccumulatorTest {
    /**
     * The clock lambda reads this field, so each assignment moves time for the accumulator.
     */
    private var now = 0L
    private fun accumulator() = PlaybackListenAccumulator("set-1", 3600L, "Set", "DJ", monotonicClockMs = { now })

    @Test
    fun pausesAreNotCountedAndAnOpenSegmentCountsAtFlush() {
        val acc = accumulator()
        acc.onIsPlayingChanged(true, 0L)
        now = 30_000L
        acc.onIsPlayingChanged(false, 30_000L)
        now = 90_000L // paused for a minute
        acc.onIsPlayingChanged(true, 30_000L)
        now = 100_000L // still playing when flushed
        val stat = acc.buildPlayStatRequest(completed = true)
        // 30 s played, a 60 s pause, then 10 s still open at flush: 30 + 10 = 40 s.
        assertEquals(40.0, stat.listen_duration_seconds, 0.001)
        // The position stays at the 30 s reported when playback resumed; the open 10 s segment
        // does not advance it.
        assertEquals(30.0, stat.listen_position_seconds, 0.001)
        assertEquals("set-1", stat.track_id)
        assertTrue(stat.completed)
    }

    @Test
    fun seekKeepsListenTimeAndMovesThePosition() {
        val acc = accumulator()
        acc.onIsPlayingChanged(true, 0L)
        now = 20_000L
        acc.onPositionDiscontinuity(20_000L, 600_000L)
        now = 25_000L
        val stat = acc.buildPlayStatRequest(completed = false)
        // The seek at 20 s keeps the 20 s played, and 5 more seconds make 25 s.
        assertEquals(25.0, stat.listen_duration_seconds, 0.001)
        // The position is the seek target of 600 s.
        assertEquals(600.0, stat.listen_position_seconds, 0.001)
    }
}
