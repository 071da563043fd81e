/*
 * Holds a captured, not-yet-trusted Sonos leaf certificate and turns it into a pinned entry once
 * the user accepts it. The conversion only reshapes stored values: identifiers and hashes are
 * normalized, and the validity and capture times are copied unchanged.
 */
package com.example.beatmonkey.crystal.sonos

import java.util.Locale

/**
 * An unverified view of a Sonos speaker's leaf certificate, captured on
 * contact with the device. It can be turned into a
 * [SonosTlsConfig.PinnedLeafCert] once the certificate is trusted.
 *
 * This object is immutable.
 */
data class SonosPendingTrustChallenge(
    val hostIp: String,
    val port: Int = 1443,
    val udn: String,                          // with or without "uuid:" prefix
    val deviceId: String,

    val subjectCn: String,
    val issuerCn: String,

    val certSha256Hex: String,
    val spkiSha256Hex: String,
    val certFingerprintFormatted: String,

    val notBeforeMs: Long,
    val notAfterMs: Long,
    val notBeforeUtc: String,
    val notAfterUtc: String,

    val capturedAtMs: Long,
    val capturedAtUtc: String,

    /**
     * True when the certificate seen doesn't match one that was already
     * pinned for this device.
     */
    val isRotationMismatch: Boolean,

    /**
     * The previously pinned certificate SHA-256, if any.
     */
    val previousCertSha256Hex: String? = null,

    /**
     * Optional human label, used as a fallback name when pinning.
     */
    val roomNameHint: String? = null
) {
    /**
     * Builds a PinnedLeafCert from this challenge. The name is [label] if it
     * isn't blank, else [roomNameHint] if it isn't blank, else "Sonos <deviceId>".
     */
    fun toPinnedLeafCert(
        label: String? = null,
        trustedAtMs: Long = capturedAtMs
    ): SonosTlsConfig.PinnedLeafCert {
        // Passed through SonosTopologySnapshot.stripUuidPrefix so the pin stores the UDN without
        // prefix, whether or not the captured value had one.
        val cleanUdn = SonosTopologySnapshot.stripUuidPrefix(udn)
        // For example, label "  " is blank and skipped, a null roomNameHint is skipped, and
        // deviceId "abc" gives "Sonos abc"; the name uses the raw deviceId, not the trimmed,
        // uppercased one.
        val name = label?.takeIf { it.isNotBlank() }
            ?: roomNameHint?.takeIf { it.isNotBlank() }
            ?: "Sonos $deviceId"
        // Locale.US keeps the case conversion independent of the device locale, so the same hex or
        // ID always yields the same stored text.
        return SonosTlsConfig.PinnedLeafCert(
            label = name,
            deviceId = deviceId.trim().uppercase(Locale.US),
            udn = cleanUdn,
            certSha256Hex = certSha256Hex.lowercase(Locale.US),
            spkiSha256Hex = spkiSha256Hex.lowercase(Locale.US),
            capturedAtUtc = capturedAtUtc,
            notBeforeUtc = notBeforeUtc,
            notAfterUtc = notAfterUtc,
            notBeforeMs = notBeforeMs,
            notAfterMs = notAfterMs,
            subjectCn = subjectCn,
            issuerCn = issuerCn,
            trustedAtMs = trustedAtMs
        )
    }
}
