/*
 * Queued change to one owner's moment, keyed by momentKey, with an optional snapshot and a default
 * timestamp taken at creation.
 */
package com.example.beatmonkey.crystal.data

data class TrackMomentOutboxEntry(
    val ownerId: String,
    val momentKey: String,
    val intent: TrackMomentIntent,
    val snapshot: TrackMomentSnapshot? = null,
    val sequenceNumber: Long = 0L,
    val updatedAtEpochMs: Long = System.currentTimeMillis(),
)
