/*
 * Sends the item's stream URL to the speaker's coordinator as the transport URI, with the given
 * DIDL string as its metadata.
 */
package com.example.beatmonkey.crystal.sonos

internal suspend fun SonosPlaybackEngine.setAvTransportUri(speaker: SonosDiscoveredSpeaker, item: SonosMediaItem, didl: String) {
    transport.setAvTransportUri(
        speaker.coordinatorIp,
        streamUrl = item.streamUrl,
        metadataXml = didl,
    )
}
