/*
 * Asks SonosManager to inspect a discovered speaker's coordinator IP, passing the coordinator room
 * name as the expected household.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker
import com.example.beatmonkey.crystal.sonos.SonosManager

suspend fun inspectEngineEventSpeaker(speaker: SonosDiscoveredSpeaker) {
    SonosManager.inspectUntrustedIp(
        ip = speaker.coordinatorIp,
        roomNameHint = speaker.coordinatorRoomName,
    )
}
