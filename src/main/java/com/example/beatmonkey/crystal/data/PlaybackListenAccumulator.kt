/*
 * Measures how long one track actually plays by summing monotonic-clock intervals while the player
 * reports playing. Each play/pause change or seek closes the open segment into the running total
 * and, if still playing, opens a new segment at the current clock reading. The last reported
 * player position is kept alongside. buildPlayStatRequest adds the still-open segment without
 * closing it, so it can be called repeatedly during play.
 */
package com.example.beatmonkey.crystal.data

/**
 * Tracks listen time using a monotonic clock so wall-clock jumps cannot inject bogus deltas.
 * Intended for one loaded media item; check [PlaybackListenSwitchPolicy] before reusing across tracks.
 */
internal class PlaybackListenAccumulator(
    val trackId: String,
    private val durationSeconds: Long? = null,
    private val trackTitle: String? = null,
    private val artist: String? = null,
    private val monotonicClockMs: () -> Long,
) {
    /**
     * Holds closed segments only; the open segment is added when the total is read.
     */
    private var accumulatedListenMs = 0L
    /**
     * Null whenever paused, so no time is counted until playback resumes.
     */
    private var activeSegmentStartMonoMs: Long? = null
    private var isCurrentlyPlaying = false
    private var lastPlayerPositionMs = 0L

    fun onIsPlayingChanged(isPlaying: Boolean, currentPositionMs: Long) {
        val now = monotonicClockMs()
        val segStart = activeSegmentStartMonoMs
        // The now > segStart guard drops zero or negative intervals; e.g. a segment opened at 5000
        // ms and paused at 12000 ms adds 7000 ms.
        if (isCurrentlyPlaying && segStart != null && now > segStart) {
            accumulatedListenMs += now - segStart
        }
        // Negative positions are clamped to 0.
        lastPlayerPositionMs = currentPositionMs.coerceAtLeast(0L)
        isCurrentlyPlaying = isPlaying
        activeSegmentStartMonoMs = if (isPlaying) now else null
    }

    /**
     * @param oldPositionMs Not used for listen-time accounting.
     */
    fun onPositionDiscontinuity(oldPositionMs: Long, newPositionMs: Long) {
        val now = monotonicClockMs()
        val segStart = activeSegmentStartMonoMs
        if (isCurrentlyPlaying && segStart != null && now > segStart) {
            accumulatedListenMs += now - segStart
        }
        if (isCurrentlyPlaying) {
            // Restarting the segment at the seek keeps the interval just counted from being added
            // a second time.
            activeSegmentStartMonoMs = now
        }
        lastPlayerPositionMs = newPositionMs.coerceAtLeast(0L)
    }

    fun buildPlayStatRequest(completed: Boolean): PlayStatRequest {
        val now = monotonicClockMs()
        var listenMs = accumulatedListenMs
        val segStart = activeSegmentStartMonoMs
        // No state changes here, so the open segment keeps running after a report; e.g. 30000 ms
        // closed plus a 4500 ms open segment gives 34.5 seconds.
        if (isCurrentlyPlaying && segStart != null && now > segStart) {
            listenMs += now - segStart
        }
        return PlayStatRequest(
            track_id = trackId,
            duration_seconds = durationSeconds,
            track_title = trackTitle,
            artist = artist,
            listen_duration_seconds = listenMs / 1000.0,
            listen_position_seconds = lastPlayerPositionMs / 1000.0,
            completed = completed,
        )
    }
}
