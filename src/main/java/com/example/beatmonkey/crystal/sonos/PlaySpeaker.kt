/*
 * Sends a play command to the speaker's coordinator IP and does not wait for confirmation.
 */
package com.example.beatmonkey.crystal.sonos

internal suspend fun SonosPlaybackEngine.playSpeaker(speaker: SonosDiscoveredSpeaker) {
    transport.play(speaker.coordinatorIp)
}
