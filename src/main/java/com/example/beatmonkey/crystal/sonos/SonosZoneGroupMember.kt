/*
 * Holds one zone group member's identity, address, version fields, TLS ports and visibility flag.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosZoneGroupMember(
    val uuid: String,
    val locationIp: String?,
    val zoneName: String,
    val softwareVersion: String,
    val swGen: Int?,
    val sslPort: Int?,
    val hhSslPort: Int?,
    val invisible: Boolean,
)
