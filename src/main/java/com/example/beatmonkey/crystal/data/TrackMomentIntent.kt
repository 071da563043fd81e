/*
 * Says whether a queued change adds or removes a moment.
 */
package com.example.beatmonkey.crystal.data

enum class TrackMomentIntent {
    ADD,
    REMOVE,
}
