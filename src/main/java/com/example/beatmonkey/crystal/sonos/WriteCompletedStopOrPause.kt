/*
 * Ends playback on the speaker's coordinator, stopping it when stopRemote is true and pausing it
 * otherwise.
 */
package com.example.beatmonkey.crystal.sonos

internal suspend fun SonosPlaybackEngine.writeCompletedStopOrPause(stopRemote: Boolean, speaker: SonosDiscoveredSpeaker) {
    if (stopRemote) {
        transport.stop(speaker.coordinatorIp)
    } else {
        transport.pause(speaker.coordinatorIp)
    }
}
