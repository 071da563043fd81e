/*
 * Defines the contract for a store of pinned TLS leaf certificates, one per device UDN, plus
 * shared helpers that put UDNs into a single comparable form. Implementations expose the pin set
 * and the trusted list, and add, find and remove entries by UDN. matchesSpeakerUdn ties a UDN to a
 * discovered speaker through either its own UUID or its coordinator's.
 */
package com.example.beatmonkey.crystal.sonos

import java.util.Locale

/**
 * TLS leaf trust store keyed by Sonos device UDN.
 *
 * All UDN comparisons use [normalizeUdn] (UUID prefix stripped, uppercase).
 */
interface SonosTrustStore {
    fun getPinSet(): SonosTlsConfig.SonosPinSet
    fun getTrustedDevices(): List<SonosTlsConfig.PinnedLeafCert>

    /**
     * Add or replace a pinned leaf certificate for [pin.udn].
     */
    fun trustDevice(pin: SonosTlsConfig.PinnedLeafCert)

    fun removeDevice(udn: String)

    fun clearAll()

    fun findTrustedDevice(udn: String?, deviceId: String? = null): SonosTlsConfig.PinnedLeafCert?

    companion object {
        // Uppercasing with Locale.US keeps the result independent of the device locale, so the
        // same UDN always normalizes to the same key.
        fun normalizeUdn(raw: String): String =
            SonosTopologySnapshot.stripUuidPrefix(raw).uppercase(Locale.US)

        /** True when [udn] refers to [speaker]'s coordinator or member UUID. */
        fun matchesSpeakerUdn(speaker: SonosDiscoveredSpeaker?, udn: String): Boolean {
            if (speaker == null) return false
            val target = normalizeUdn(udn)
            // An input that normalizes to empty is rejected so it cannot match a speaker whose
            // normalized UUID is also empty.
            if (target.isEmpty()) return false
            return normalizeUdn(speaker.coordinatorUuid) == target ||
                normalizeUdn(speaker.uuid) == target
        }
    }
}
