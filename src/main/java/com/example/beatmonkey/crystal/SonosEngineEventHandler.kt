/*
 * Wraps the service as a plain function so that each Sonos engine event is forwarded to
 * handleSonosEngineEvent.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine

internal class SonosEngineEventHandler(
    private val receiver: PlaybackService
) : (SonosPlaybackEngine.SonosEngineEvent) -> Unit {
    override fun invoke(event: SonosPlaybackEngine.SonosEngineEvent) {
        receiver.handleSonosEngineEvent(event)
    }
}
