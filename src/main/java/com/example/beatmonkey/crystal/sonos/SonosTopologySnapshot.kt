/*
 * Models a Sonos zone-group topology and answers lookups on it: which group holds a speaker, found
 * by UUID or by IP, and which group coordinators to expose as discovered speakers.
 * resolveCoordinatorFor chains the two finders, and visibleCoordinatorSpeakers builds one
 * SonosDiscoveredSpeaker per usable group, using the companion helpers to derive a device id from
 * a RINCON identifier.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosTopologySnapshot(val groups: List<SonosZoneGroup>) {
    /**
     * A UUID matches either the coordinator UUID or any member UUID, and the first matching group
     * in list order wins.
     */
    fun findGroupForUuid(uuid: String): SonosZoneGroup? = groups.firstOrNull { group -> group.coordinatorUuid == uuid || group.members.any { it.uuid == uuid } }
    fun findGroupForIp(ip: String): SonosZoneGroup? = groups.firstOrNull { group -> group.members.any { it.locationIp == ip } }

    // Looks up by UUID first and falls back to the IP when the UUID gives no match.
    fun resolveCoordinatorFor(uuid: String? = null, ip: String? = null): SonosZoneGroup? {
        if (!uuid.isNullOrBlank()) {
            findGroupForUuid(uuid)?.let { return it }
        }
        if (!ip.isNullOrBlank()) {
            findGroupForIp(ip)?.let { return it }
        }
        return null
    }

    fun visibleCoordinatorSpeakers(): List<SonosDiscoveredSpeaker> = groups.mapNotNull { group ->
        val coordinator = group.coordinator ?: return@mapNotNull null
        val ip = coordinator.locationIp ?: return@mapNotNull null
        // Groups without a coordinator or a coordinator IP are dropped, but an invisible
        // coordinator is dropped only when no member of its group is visible.
        if (coordinator.invisible && group.visibleMembers.isEmpty()) return@mapNotNull null
        // The display name prefers the coordinator's visible entry, then the first visible member,
        // then the coordinator itself.
        val visibleCoordinatorMember = group.visibleMembers.firstOrNull { it.uuid == coordinator.uuid } ?: group.visibleMembers.firstOrNull() ?: coordinator
        SonosDiscoveredSpeaker(
            coordinator.uuid,
            visibleCoordinatorMember.zoneName.ifBlank { coordinator.zoneName },
            "Sonos",
            ip,
            coordinator.sslPort ?: 1443,
            coordinator.uuid,
            ip,
            visibleCoordinatorMember.zoneName.ifBlank { coordinator.zoneName },
            group.visibleMembers.size.coerceAtLeast(1),
            coordinator.swGen,
            coordinator.softwareVersion,
            extractDeviceIdFromRincon(coordinator.uuid)
        )
    }

    companion object {
        fun stripUuidPrefix(raw: String): String = raw.trim().let { if (it.startsWith("uuid:", ignoreCase = true)) it.substring(5).trim() else it }
        fun extractDeviceIdFromRincon(rinconOrUdn: String?): String? = rinconOrUdn?.let(::stripUuidPrefix)?.let { raw ->
            if (!raw.startsWith("RINCON_", ignoreCase = true) || raw.length < 19) return null
            // Example: "uuid:RINCON_000E58ABCDEF01400" strips to "RINCON_000E58ABCDEF01400", and
            // characters 7 to 18 give "000E58ABCDEF", which is returned because every character is
            // hex; any non-hex character yields null.
            raw.substring(7, 19).uppercase().takeIf { chunk -> chunk.all { it in '0'..'9' || it in 'A'..'F' } }
        }
    }
}
