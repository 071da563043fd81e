/*
 * Asks the speaker's coordinator to seek to startPositionMs, which is passed through unchanged in
 * milliseconds.
 */
package com.example.beatmonkey.crystal.sonos

internal suspend fun SonosPlaybackEngine.seekRelTime(speaker: SonosDiscoveredSpeaker, startPositionMs: Long) {
    transport.seekRelTime(
        speaker.coordinatorIp,
        startPositionMs,
    )
}
