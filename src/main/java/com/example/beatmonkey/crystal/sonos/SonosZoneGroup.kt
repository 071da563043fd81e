/*
 * Holds one zone group: its members plus the coordinator UUID, resolved to a member on read.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosZoneGroup(
    val id: String,
    val coordinatorUuid: String,
    val members: List<SonosZoneGroupMember>,
) {
    /**
     * Null when no member's UUID equals coordinatorUuid exactly, since the comparison is
     * case-sensitive and unnormalized.
     */
    val coordinator: SonosZoneGroupMember?
        get() = members.find { it.uuid == coordinatorUuid }

    val visibleMembers: List<SonosZoneGroupMember>
        get() = members.filter { !it.invisible }
}
