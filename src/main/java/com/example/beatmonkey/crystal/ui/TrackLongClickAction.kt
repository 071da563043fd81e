/*
 * Binds a track and its index to an optional long-click callback. When the callback is null,
 * invoking it does nothing.
 */
package com.example.beatmonkey.crystal.ui

private class TrackLongClickAction(
    private val onTrackLongClick: ((TracklistTrack, Int) -> Unit)?,
    private val track: TracklistTrack,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onTrackLongClick?.invoke(track, index)
    }
}
