/*
 * How sure discovery is that a speaker entry describes the device at its address: HIGH when the
 * speaker is its own group coordinator, MEDIUM when only its device id is known, LOW otherwise.
 */
package com.example.beatmonkey.crystal.sonos

enum class SonosDiscoveryConfidence { HIGH, MEDIUM, LOW }

val SonosDiscoveredSpeaker.confidence: SonosDiscoveryConfidence
    get() = when {
        hostIp == coordinatorIp && uuid.equals(coordinatorUuid, ignoreCase = true) -> SonosDiscoveryConfidence.HIGH
        deviceId != null -> SonosDiscoveryConfidence.MEDIUM
        else -> SonosDiscoveryConfidence.LOW
    }
