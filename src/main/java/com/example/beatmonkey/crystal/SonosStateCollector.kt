/*
 * Mirrors each Sonos engine state into SonosManager, but only while the Sonos target is active and
 * no gated command is suppressing monitoring. It also lets the intent controller drop an intended
 * pause once the speaker reports playing, and it refreshes the service's last Sonos snapshot from
 * the adapter.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosPlaybackEngine

import kotlinx.coroutines.flow.FlowCollector

/**
 * Projects Sonos engine state into [SonosManager] while the Sonos target is active.
 */
internal class SonosStateCollector(
    private val service: PlaybackService
) : FlowCollector<SonosPlaybackEngine.SonosEngineState> {
    override suspend fun emit(state: SonosPlaybackEngine.SonosEngineState) {
        if (!service.isSonosTargetActive()) return
        // An active ordered Sonos command suppresses state projection
        if (service.sonosOperationGate.shouldSuppressStateMonitor()) return
        // The intent controller may not be initialized yet
        val controller = try {
            service.sonosIntentController
        } catch (e: UninitializedPropertyAccessException) {
            // Reading the property before it is assigned throws here. Null skips only the pause
            // clearing, so state still reaches SonosManager.
            null
        }
        controller?.clearIntendedPauseIfSpeakerPlaying(state.confirmedIsPlaying)
        SonosManager.updatePlaybackState(
            true,
            state.connectionStatus == SonosPlaybackEngine.ConnectionStatus.CONNECTING,
            // Use speaker from engine state; fall back to activeSpeaker during initial connection
            state.speaker ?: service.sonosCoordinator.activeSpeaker,
            state.volume,
            state.isMuted
        )
        // Update lastActiveSonosSnapshot while the adapter holds items
        val sp = service.sonosPlaybackAdapter ?: return
        // An adapter with no items leaves the existing snapshot untouched, because the update is
        // not called.
        if (sp.mediaItemCount > 0) {
            service.updateLastActiveSonosSnapshotFrom(sp)
        }
    }
}
