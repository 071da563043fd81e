/*
 * Derives booth-player labels, hot cue timing and skip targets from playback positions in seconds
 * and waveform track spans, returning seconds, indices or milliseconds. No function keeps state,
 * so they can be called in any order.
 */
package com.example.beatmonkey.crystal.ui.whitelabel

import com.example.beatmonkey.crystal.ui.theme.WL

// Top-level booth player helpers: the tracklist label, hot cue positions and labels, and
// adjacent track start times in the waveform.

internal fun formatBoothTracklistLabel(trackCount: Int): String =
    if (trackCount > 0) "TRACKLIST · $trackCount" else "TRACKLIST +"

/**
 * Clamped at zero, so a moment at 5.0 s gives 0.0.
 */
internal fun computeHotCuePreRollSec(momentSec: Double): Double =
    (momentSec - 12.0).coerceAtLeast(0.0)

/**
 * Negative counts act as zero, and the modulo cycles indices through the cue palette.
 */
internal fun resolveNextHotCueIndex(existingPinCount: Int): Int =
    existingPinCount.coerceAtLeast(0) % WL.cue.size

/**
 * The window runs from mixSec before startSec up to, but excluding, startSec.
 */
internal fun isPositionInMixZone(
    positionSec: Double,
    trackSpans: List<WaveformTrackSpan>,
): Boolean = trackSpans.any { span ->
    span.mixSec > 0f &&
        positionSec >= span.startSec - span.mixSec &&
        positionSec < span.startSec
}

internal fun resolveAutoHotCueLabel(
    inMixZone: Boolean,
    isCurrentTrackId: Boolean,
): String = when {
    // The mix zone wins over the track-ID flag.
    inMixZone -> "Transition"
    isCurrentTrackId -> "Track ID?"
    else -> "Drop"
}

internal fun resolveAdjacentTrackStartMs(
    trackSpans: List<WaveformTrackSpan>,
    currentPositionSec: Double,
    direction: Int,
): Long? {
    if (trackSpans.isEmpty()) return if (direction >= 0) null else 0L
    val starts = trackSpans
        .map { span -> span.startSec.toDouble() }
        .distinct()
        .sorted()
    if (starts.size <= 1) return if (direction >= 0) null else 0L

    // The 0.5 s tolerance puts a position just before a start in that track; positions before
    // every start use index 0.
    val idx = starts.indices
        .lastOrNull { splitIndex -> starts[splitIndex] <= currentPositionSec + 0.5 }
        ?: 0
    val targetSec = when {
        direction < 0 -> {
            val segmentStart = starts[idx]
            // More than 5 s into the track: jump to its start, else to the previous track.
            if (currentPositionSec - segmentStart > 5.0) {
                segmentStart
            } else {
                starts[(idx - 1).coerceAtLeast(0)]
            }
        }
        idx + 1 < starts.size -> starts[idx + 1]
        else -> null
    } ?: return null
    // With starts 0, 180 and 360 s and position 200 s going back, 200 − 180 = 20 > 5, so this
    // returns 180000.
    return (targetSec * 1000.0).toLong()
}
