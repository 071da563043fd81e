/*
 * Acts as a stateless flow collector: each emitted speaker list is reduced to room labels by
 * SonosUncertainCleanupPolicy and handed to SonosManager.
 */
package com.example.beatmonkey.crystal

import com.example.beatmonkey.crystal.sonos.SonosDiscoveredSpeaker
import com.example.beatmonkey.crystal.sonos.SonosManager
import com.example.beatmonkey.crystal.sonos.SonosUncertainCleanupPolicy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Publishes the room labels of speakers with uncertain cleanup to [SonosManager].
 */
internal object UncertainCleanupRoomCollector : FlowCollector<List<SonosDiscoveredSpeaker>> {
    override suspend fun emit(value: List<SonosDiscoveredSpeaker>) {
        // Each emission is handled entirely on its own, and nothing from earlier lists is kept
        // here.
        SonosManager.updateUncertainCleanup(SonosUncertainCleanupPolicy.roomLabels(value))
    }
}
