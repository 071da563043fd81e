/*
 * Carries one received SSDP datagram: sender address, sender port and UTF-8 decoded text.
 */
package com.example.beatmonkey.crystal.sonos

data class SsdpRawPacket(
    val sourceIp: String,
    val sourcePort: Int,
    val payload: String,
)
