/*
 * Binds a track to a share handler as a no-argument function.
 */
package com.example.beatmonkey.crystal.ui

private class TrackShareAction(
    private val handleShare: (TracklistTrack) -> Unit,
    private val track: TracklistTrack
) : () -> Unit {
    override fun invoke() = handleShare(track)
}
