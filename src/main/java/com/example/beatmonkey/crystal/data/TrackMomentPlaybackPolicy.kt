/*
 * Maps a moment's cue to playback flags. A non-negative startSeconds enables seeking to
 * startSeconds × 1000 ms; a null or negative value shows the cue as disabled and triggers no seek.
 */
package com.example.beatmonkey.crystal.data

object TrackMomentPlaybackPolicy {
    fun buildPlaybackRequest(moment: TrackMomentSnapshot): TrackMomentPlaybackRequest {
        return if (moment.startSeconds != null && moment.startSeconds >= 0) {
            TrackMomentPlaybackRequest(
                canSeekToCue = true,
                isCueDisabledVisibly = false,
                startPositionMs = moment.startSeconds.toLong() * 1000L,
                shouldTriggerSeek = true,
            )
        } else {
            TrackMomentPlaybackRequest(
                canSeekToCue = false,
                isCueDisabledVisibly = true,
                startPositionMs = null,
                shouldTriggerSeek = false,
            )
        }
    }
}
