/*
 * Unit-tests the pure functions behind set track rows: row models built from a tracklist and a
 * play position, waveform spans, the fallback duration, the transition start and the primary tap
 * target. The shared input is three tracks cued at 0, 600 and 1200 s in an 1800 s set, and the
 * third is titled ID.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.data.PinItem
import com.example.beatmonkey.crystal.data.TracklistResponse
import com.example.beatmonkey.crystal.data.TracklistTrackResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Set track-row models and the waveform spans they are timed by. */
class SetTrackRowsTest {
    /**
     * Without a cue the display is "--:--".
     */
    private fun track(n: Int, cue: Int?, artist: String = "A$n", title: String = "T$n") =
        TracklistTrackResponse(track_number = n, artist = artist, title = title, cue_seconds = cue, timestampDisplay = if (cue == null) "--:--" else "x")

    private val tracklist = TracklistResponse(tracks = listOf(track(1, 0), track(2, 600), track(3, 1200, artist = "ID", title = "ID")))

    @Test
    fun rowsFollowTimestampsAndMarkTheCurrentTrack() {
        // 900 000 ms is 900 s, inside track 2 (600 to 1200), and the pin at 650 s falls in the
        // same row.
        val rows = buildSetTrackRowModels(tracklist, 1800, isCurrentSet = true, positionMs = 900_000, pins = listOf(PinItem(id = 1, timestamp_seconds = 650.0)))
        assertEquals(listOf(0L, 600L, 1200L), rows.map { it.timestampSec })
        // Each row ends where the next starts, and the last ends at the 1800 s duration.
        assertEquals(listOf(600L, 1200L, 1800L), rows.map { it.endSec })
        assertEquals(listOf(false, true, false), rows.map { it.isCurrent })
        // (900 − 600) / (1200 − 600) = 0.5.
        assertEquals(0.5f, rows[1].currentProgressFraction, 0.01f)
        // The row's single pin shows as badge A.
        assertEquals(listOf('A'), rows[1].cueBadges.map { it.letter })
        assertTrue(rows[2].isId)
        assertTrue(rows[1].mixBeforeSec > 0)
        // When this is not the current set, no row is current at any position.
        assertFalse(buildSetTrackRowModels(tracklist, 1800, isCurrentSet = false, positionMs = 900_000, pins = emptyList()).any { it.isCurrent })
    }

    @Test
    fun spansSplitEvenlyWithoutTimestampsAndEstimateUnknownLength() {
        val untimed = TracklistResponse(tracks = listOf(track(1, null), track(2, null)))
        // Two untimed tracks split 1800 s evenly, so they start at 0 and 900.
        assertEquals(listOf(0f, 900f), buildWaveformTrackSpans(untimed, 1800).map { it.startSec })
        // Even with no tracklist there is one span.
        assertEquals(1, buildWaveformTrackSpans(null, 1800).size)
        // No duration: the last track start plus four minutes.
        assertEquals(1200L + 240L, resolveEffectiveWaveformDurationSec(0, tracklist))
    }

    @Test
    fun transitionAndPrimaryTargets() {
        // 600 s cue minus 55 s gives 600 000 − 55 000 = 535 000 ms.
        assertEquals(535_000L, computeTrackTransitionStartMs(600, 55))
        // 5 − 30 is negative and is clamped to 0.
        assertEquals(0L, computeTrackTransitionStartMs(5, 30))
        val resume = SetPrimaryAction(SetPrimaryActionKind.RESUME, resumePositionMs = 120_000)
        // RESUME targets its resume position, 120 000 ms.
        assertEquals(120_000L, resolveSetPrimaryTapTargetMs(resume, false, 0, 1800, markedAsPlayedLocally = false))
        // Once marked as played locally, the target is the start instead.
        assertEquals(0L, resolveSetPrimaryTapTargetMs(resume, false, 0, 1800, markedAsPlayedLocally = true))
        // With the second argument true, there is no target.
        assertEquals(null, resolveSetPrimaryTapTargetMs(resume, true, 0, 1800, false))
    }
}
