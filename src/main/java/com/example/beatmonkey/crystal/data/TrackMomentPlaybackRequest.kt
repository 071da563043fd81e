/*
 * Tells the player whether it can seek to the moment's cue and where playback starts.
 */
package com.example.beatmonkey.crystal.data

data class TrackMomentPlaybackRequest(
    val canSeekToCue: Boolean,
    val isCueDisabledVisibly: Boolean,
    val startPositionMs: Long?,
    val shouldTriggerSeek: Boolean,
)
