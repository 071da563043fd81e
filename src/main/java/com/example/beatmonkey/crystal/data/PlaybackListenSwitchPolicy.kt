/*
 * Decides from track ids and player state whether a listen accumulator should be flushed and
 * replaced on a media transition, and whether a new one should start timing at once.
 */
package com.example.beatmonkey.crystal.data

/**
 * Rules for when a listen accumulator must be replaced as the player moves between media items.
 */
internal object PlaybackListenSwitchPolicy {
    /**
     * When a new media id is about to be prepared, flush the prior accumulator only if it
     * was created for a *different* id than [newMediaId]. Re-prepare of the same item
     * keeps the in-memory accumulator.
     */
    fun isAccumulatorStaleForTransition(
        accumulatorTrackId: String?,
        newMediaId: String,
    ): Boolean {
        // A null id means there is no prior accumulator, so nothing is stale; e.g. a to b is
        // stale, a to a is not.
        return accumulatorTrackId != null && accumulatorTrackId != newMediaId
    }

    /**
     * After switching to a set track: if the player is playing and the loaded item is the same,
     * a new segment must be opened immediately.
     */
    fun shouldStartNewSetAccumulatorImmediately(
        playerIsPlaying: Boolean,
        isSameLoadedItem: Boolean,
    ): Boolean = playerIsPlaying && isSameLoadedItem
}
