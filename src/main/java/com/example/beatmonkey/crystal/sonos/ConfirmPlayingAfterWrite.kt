/*
 * Runs ensureWriteAllowed, then waits up to commandConfirmTimeoutMs for the speaker's transport to
 * change state.
 */
package com.example.beatmonkey.crystal.sonos

internal suspend fun SonosPlaybackEngine.confirmPlayingAfterWrite(expectedGeneration: Long, speaker: SonosDiscoveredSpeaker, operationFence: () -> Boolean, item: SonosMediaItem) {
    ensureWriteAllowed(expectedGeneration, speaker, operationFence)
    // Confirmation succeeds only when the reported currentTransportState equals PLAYING.
    confirmTransportTransition(expectedGeneration, speaker, item, commandConfirmTimeoutMs, operationFence) {
        info -> info.currentTransportState == SonosTransportState.PLAYING
    }
}
