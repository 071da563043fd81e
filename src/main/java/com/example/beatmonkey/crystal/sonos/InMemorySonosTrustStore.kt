/*
 * Keeps trusted Sonos device pins in memory, keyed by normalized UDN, for the life of the object.
 * Every read and write goes through one lock object, and reads return new lists, so later changes
 * never reach callers. Extra CA certificates are fixed at construction and come back with every
 * pin set.
 */
package com.example.beatmonkey.crystal.sonos

import java.security.cert.X509Certificate
import java.util.Locale

class InMemorySonosTrustStore(
    initialPins: List<SonosTlsConfig.PinnedLeafCert> = emptyList(),
    private val extraPinnedCas: List<X509Certificate> = emptyList(),
) : SonosTrustStore {
    private val lock = Any()
    /**
     * A linked map keeps insertion order, so lookups prefer the oldest matching pin, and
     * re-trusting a UDN keeps its original slot.
     */
    private val pinsByUdn = linkedMapOf<String, SonosTlsConfig.PinnedLeafCert>()

    init {
        initialPins.forEach { pin ->
            pinsByUdn[normalizeUdn(pin.udn)] = pin.copy(
                udn = normalizeUdn(pin.udn),
                deviceId = pin.deviceId.trim().uppercase(Locale.US),
            )
        }
    }

    override fun getPinSet(): SonosTlsConfig.SonosPinSet = synchronized(lock) {
        SonosTlsConfig.SonosPinSet(
            pinnedCaCertificates = extraPinnedCas,
            pinnedLeafPins = pinsByUdn.values.toList(),
        )
    }

    override fun getTrustedDevices(): List<SonosTlsConfig.PinnedLeafCert> = synchronized(lock) {
        pinsByUdn.values.toList()
    }

    override fun findTrustedDevice(udn: String?, deviceId: String?): SonosTlsConfig.PinnedLeafCert? =
        synchronized(lock) {
            // Blank arguments count as absent, and any value that is given must match. If both are
            // given, one pin must carry both. A deviceId of " ab12 " matches a stored "AB12".
            val normalizedUdn = udn?.let(::normalizeUdn)?.takeIf { it.isNotEmpty() }
            val normalizedDeviceId = deviceId?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotEmpty() }
            if (normalizedUdn == null && normalizedDeviceId == null) return null
            pinsByUdn.values.firstOrNull { pin ->
                (normalizedUdn == null || normalizeUdn(pin.udn) == normalizedUdn) &&
                    (normalizedDeviceId == null || pin.deviceId.equals(normalizedDeviceId, ignoreCase = true))
            }
        }

    override fun trustDevice(pin: SonosTlsConfig.PinnedLeafCert) {
        val normalizedUdn = normalizeUdn(pin.udn)
        // Validation runs before the lock is taken, so an invalid pin throws
        // IllegalArgumentException and leaves the map untouched.
        require(normalizedUdn.isNotEmpty() && pin.deviceId.isNotBlank()) {
            "Sonos pin vereist geldige UDN en deviceId"
        }
        synchronized(lock) {
            // A pin with the same UDN overwrites the older one, and its hashes are stored
            // lowercased.
            pinsByUdn[normalizedUdn] = pin.copy(
                udn = normalizedUdn,
                deviceId = pin.deviceId.trim().uppercase(Locale.US),
                certSha256Hex = pin.certSha256Hex.lowercase(Locale.US),
                spkiSha256Hex = pin.spkiSha256Hex.lowercase(Locale.US),
            )
        }
    }

    override fun removeDevice(udn: String) {
        val normalizedUdn = normalizeUdn(udn).takeIf { it.isNotEmpty() } ?: return
        synchronized(lock) {
            pinsByUdn.remove(normalizedUdn)
        }
    }

    override fun clearAll() {
        synchronized(lock) {
            pinsByUdn.clear()
        }
    }

    private fun normalizeUdn(raw: String): String {
        return SonosTopologySnapshot.stripUuidPrefix(raw).uppercase(Locale.US)
    }
}
