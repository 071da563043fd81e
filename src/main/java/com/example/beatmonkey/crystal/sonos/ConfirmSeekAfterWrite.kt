/*
 * Runs ensureWriteAllowed, then confirms the seek to startPositionMs within seekConfirmTimeoutMs,
 * passing the same generation and fence to both calls.
 */
package com.example.beatmonkey.crystal.sonos

internal suspend fun SonosPlaybackEngine.confirmSeekAfterWrite(expectedGeneration: Long, speaker: SonosDiscoveredSpeaker, operationFence: () -> Boolean, item: SonosMediaItem, startPositionMs: Long) {
    ensureWriteAllowed(expectedGeneration, speaker, operationFence)
    confirmSeekBounded(expectedGeneration, speaker, item, startPositionMs, seekConfirmTimeoutMs, operationFence)
}
