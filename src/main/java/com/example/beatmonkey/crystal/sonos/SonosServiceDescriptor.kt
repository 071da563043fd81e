/*
 * Holds one UPnP service's type, id, and control, eventing and SCPD URLs.
 */
package com.example.beatmonkey.crystal.sonos

data class SonosServiceDescriptor(
    val serviceType: String,
    val serviceId: String,
    val controlUrl: String,
    val eventSubUrl: String,
    val scpdUrl: String
)
