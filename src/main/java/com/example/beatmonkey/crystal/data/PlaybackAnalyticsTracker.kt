/*
 * Deduplicates playback start events by event id and keeps an in-memory record of those emitted.
 * Each recordStart call checks the id against a set of seen ids. Only for a new id does it build
 * an event stamped with this tracker's session id and append it to a private list. The public
 * views return copies of the private lists.
 */
package com.example.beatmonkey.crystal.data

import java.util.UUID

/**
 * Records playback start events: every call to [recordStart] with a distinct eventId emits
 * exactly one [PlaybackStartEvent] on the first call for that id.
 */
class PlaybackAnalyticsTracker(
    val sessionId: String = UUID.randomUUID().toString(),
) {
    /**
     * Grows for the tracker's lifetime and ids are never removed, so a repeated id is rejected
     * however late it arrives.
     */
    private val seenEventIds = mutableSetOf<String>()

    private val emittedStartEventsList = mutableListOf<PlaybackStartEvent>()
    /**
     * Returns a snapshot copy, so later recordStart calls do not alter a list a caller already
     * holds.
     */
    val emittedStartEvents: List<PlaybackStartEvent>
        get() = emittedStartEventsList.toList()

    private val emittedListenReportsList = mutableListOf<PlayStatRequest>()

    val emittedListenReports: List<PlayStatRequest>
        get() = emittedListenReportsList.toList()

    /**
     * Increments [emittedStartEvents] by one when [eventId] has not been observed before.
     * Duplicate [eventId] deliveries are ignored without allocating a second [PlaybackStartEvent].
     */
    fun recordStart(
        eventId: String = UUID.randomUUID().toString(),
        trackId: String,
        setId: String? = null,
        mediaId: String? = null,
        momentKey: String? = null,
        startSeconds: Int? = null,
        source: String = "tracklist",
    ): PlaybackStartEvent? {
        // Set.add both detects a duplicate and records a new id in one step; e.g. ids a, b, a
        // yield two events and then null.
        if (!seenEventIds.add(eventId)) {
            return null
        }
        val event =
            PlaybackStartEvent(
                eventId = eventId,
                sessionId = sessionId,
                trackId = trackId,
                setId = setId,
                mediaId = mediaId,
                momentKey = momentKey,
                startSeconds = startSeconds,
                source = source,
            )
        // Only first-seen ids reach this point, so the list holds at most one event per id.
        emittedStartEventsList.add(event)
        return event
    }
}
