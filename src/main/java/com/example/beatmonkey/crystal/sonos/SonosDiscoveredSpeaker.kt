/*
 * Describes one discovered speaker and its group coordinator; deviceId defaults to the value
 * extracted from uuid.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosDiscoveredSpeaker(
    val uuid: String,
    val roomName: String,
    val modelName: String,
    val hostIp: String,
    val sslPort: Int,
    val coordinatorUuid: String,
    val coordinatorIp: String,
    val coordinatorRoomName: String,
    val groupMemberCount: Int,
    val swGen: Int?,
    val softwareVersion: String,
    val deviceId: String? = SonosTopologySnapshot.extractDeviceIdFromRincon(uuid),
) {
    /**
     * A count of 0 or 1 gives false.
     */
    val isGroupedWithMultipleMembers: Boolean
        get() = groupMemberCount > 1
}
