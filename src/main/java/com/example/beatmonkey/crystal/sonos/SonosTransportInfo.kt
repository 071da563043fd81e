/*
 * Holds the transport state as an enum, alongside the raw status and speed strings.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosTransportInfo(
    val currentTransportState: SonosTransportState,
    val currentTransportStatus: String,
    val currentSpeed: String
)
