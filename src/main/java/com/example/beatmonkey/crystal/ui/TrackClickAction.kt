/*
 * Binds a track to its click callback as a no-argument function.
 */
package com.example.beatmonkey.crystal.ui

private class TrackClickAction(
    private val onTrackClick: (TracklistTrack) -> Unit,
    private val track: TracklistTrack
) : () -> Unit {
    override fun invoke() = onTrackClick(track)
}
