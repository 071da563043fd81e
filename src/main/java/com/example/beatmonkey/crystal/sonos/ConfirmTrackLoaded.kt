/*
 * Runs ensureWriteAllowed, then waits up to loadConfirmTimeoutMs for the speaker to confirm that
 * the item's URI has loaded.
 */
package com.example.beatmonkey.crystal.sonos

internal suspend fun SonosPlaybackEngine.confirmTrackLoaded(expectedGeneration: Long, speaker: SonosDiscoveredSpeaker, operationFence: () -> Boolean, item: SonosMediaItem) {
    ensureWriteAllowed(expectedGeneration, speaker, operationFence)
    // A false result from the bounded check is thrown as a SonosTransportException carrying a
    // TimeoutError.
    if (!confirmUriLoadedBounded(expectedGeneration, speaker, item, loadConfirmTimeoutMs, operationFence)) throw SonosTransportException(
        SonosTransportError.TimeoutError("Sonos speaker bevestigde laden van liveset niet binnen timeout")
    )
}
